/*
 * Pages a calendar month by month, creating a CalendarPagerFragment for each position from the
 * board id, model type and context. The page count gives twelve months for each year between
 * LunarCalendar's minimum and maximum year.
 */
package com.telririo.vbuluo.ui.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.telririo.vbuluo.model.LunarCalendar;
import com.telririo.vbuluo.ui.CalendarPagerFragment;

public class VerticalPagerAdapter extends FragmentPagerAdapter { 

	    private int boardId;
	    private int modelType;
	    private Context context=null;

		public VerticalPagerAdapter(FragmentManager fm,int boardId,int modelType,Context context) {
			super(fm);
			this.boardId=boardId;
			this.context=context;
			this.modelType=modelType;
		}

		@Override
		public Fragment getItem(int position) {
			return CalendarPagerFragment.create(position,boardId,modelType,context);
		}

		@Override
		public int getCount() {
			int maxY=LunarCalendar.getMaxYear();
			int minY=LunarCalendar.getMinYear();
			int interval=maxY-minY;
			// With a minimum year of 1900 and a maximum of 2050 this gives 150 * 12 = 1800 pages,
			// covering the minimum year up to the year before the maximum.
			return (interval)*12;
		}
		
		@Override
		public int getItemPosition(Object object) {
	                // Defers to FragmentPagerAdapter, whose default reports every page as
	                // unchanged, so notifyDataSetChanged does not recreate existing fragments.
	                return super.getItemPosition(object);
		}
}
