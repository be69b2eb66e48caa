/*
 * Shows the community member list, filling it from a local database filtered by the logged-in user
 * id or, when that query yields nothing, from a signed web request whose results are saved back to
 * the database on a background thread. Every nickname is indexed in a static TreeMap under both
 * its full pinyin and its initials, and the search box filters searchUserList through that map;
 * the adapter shows that same list instance. A letter side bar jumps to section starts recorded by
 * the adapter constructor and briefly shows an overlay window. Worker threads reach the UI through
 * handler messages or runOnUiThread, and a header pull clears the cache and fetches again.
 */
package com.telririo.vbuluo.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.telririo.vbuluo.model.Contact;
import com.telririo.vbuluo.model.User;
import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.ui.view.CircularImage;
import com.telririo.vbuluo.ui.view.MyLetterListView;
import com.telririo.vbuluo.ui.view.PullToRefreshView;
import com.telririo.vbuluo.utils.CustomDialog;
import com.telririo.vbuluo.utils.DensityUtil;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.JsonTools;
import com.telririo.vbuluo.utils.Pinyin4jUtil;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.Utils;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalDb;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.codec.DecoderException;

public class ContactsAct extends Activity implements
		PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
	private Context context = this;
	//activity 頭部的 relativelayout
	private RelativeLayout topbarLayout = null;

	private LinearLayout backLin = null;

	private ListView contactsLV = null;
	// 所有联系人Adapter
	private LinkManListAdapter adapter = null;

	/**
	 * Full member list for the current login; replaced by the database result in onCreate,
	 * appended to by each successful fetch.
	 */
	private List<User> users = new ArrayList<User>();
	
	/**
	 * The list the adapter displays; it is cleared and refilled in place so the adapter, which
	 * holds this same object, sees changes after a refresh.
	 */
	private List<User> searchUserList = new ArrayList<User>();
	

	private MyLetterListView letterListView = null;

	/**
	 * Section letter to first list index, written by the adapter constructor and read by the
	 * letter side bar.
	 */
	private HashMap<String, Integer> alphaLinkManIndexer;

	/**
	 * Same length as the displayed list; only indexes where a new letter section begins are
	 * non-null.
	 */
	private String[] linkmansections;

	private TextView linkOverlay;

	/**
	 * One shared instance, so handler.removeCallbacks can cancel a pending hide before a new one
	 * is posted.
	 */
	private LinkOverlayThread linkOverlayThread;

	private EditText searchUserEdit;

	private ImageView editDel;

	public Button phoneus;
	public Button inviteBtn;

	/**
	 * Message codes handled by handler, letting worker threads show or dismiss the dialog and
	 * attach the adapter on the main thread.
	 */
	public static final int SHOWDIALOG = 1112;

	public static final int REMOVEDIALOG = 1113;

	public static final int SETADAPTER = 1114;

	private CheckNetwork online = null;

	private FinalDb db = null;

	private InputMethodManager imm = null;

	private IProgressDialog proDialog;
	private User user;
	private ArrayList<Contact> contacts;
	private FinalHttp finalHttp;
	private PullToRefreshView mPullToRefreshView;//下拉刷新
	/**
	 * refreshType holds one of these to tell onrefreshFinish which pull gesture to complete.
	 */
	private final int NORMAL=0;
	private final int HEADER=1;
	private final int FOOTER=2;
	private int refreshType=0;
	private String topUtimeString=null;
	private String endUtimeString=null;
	/**
	 * Limits the 401 retry in getAllContactsData to one extra request; reset on success or on the
	 * failure that follows a retry.
	 */
	private boolean authRetried=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts_layout);
		finalHttp= new FinalHttp();
		proDialog=new IProgressDialog(context);
		online = new CheckNetwork(context);
		db = FinalDb.create(context, "vbuluo2", false);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		user=new User();
		
		// init must run before setlisten and initOverlay, because they use the views it looks up.
		init();

		alphaLinkManIndexer = new HashMap<String, Integer>();
		linkOverlayThread = new LinkOverlayThread();

		initOverlay();
		setlisten();
		// Network check and database query run off the main thread; UI work goes through handler
		// or runOnUiThread.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				if (online.online()) {
					handler.sendEmptyMessage(SHOWDIALOG);
					try {
						// Only rows stamped with the current login id match; if the query throws,
						// users keeps its earlier value.
						users = db.findAllByWhere(User.class,"loginUId ="+SpUtils.getUserId());
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (users.isEmpty()) {
						getAllContactsData();
						
					} else {
						// pinyinUserMap is static, so entries left by an earlier instance or login
						// are dropped before rebuilding.
						pinyinUserMap.clear();
						initPinyinUserMap();
						if(!searchUserList.isEmpty()){
							searchUserList.clear();
						}
						searchUserList.addAll(users);
						// The handler runs messages in order, so the adapter is attached before
						// the dialog is dismissed.
						handler.sendEmptyMessage(SETADAPTER);
						handler.sendEmptyMessage(REMOVEDIALOG);
					}

				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							CustomDialog.showSetNetWorksDialog(context);
						}
					});
				}

			}
		}).start();

	}

	private void init() {
		topbarLayout = (RelativeLayout) findViewById(R.id.topbarLinear);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) topbarLayout.getLayoutParams();
		// The top bar height is converted from dip to pixels so it matches across screen
		// densities.
		int topbarHeight = DensityUtil.dip2px(this, Setting.TOPTABHEIGHT);
		params.height = topbarHeight;

		backLin = (LinearLayout) findViewById(R.id.back_lin);
		contactsLV = (ListView) findViewById(R.id.all_linkman_listview);
		/* 添加listview的header */
		contactsLV.addHeaderView(LayoutInflater.from(this).inflate(
				R.layout.linkman_list_hand, null));

		letterListView = (MyLetterListView) this
				.findViewById(R.id.my_linkman_LetterListView);
		letterListView
				.setOnTouchingLetterChangedListener(new LetterListViewListener());
		searchUserEdit = (EditText) this.findViewById(R.id.linkman_info_edit);
		editDel = (ImageView) this.findViewById(R.id.linkman_edit_del);
		inviteBtn = (Button) this.findViewById(R.id.contacts_invite_btn);
		if(SpUtils.getCtype().intValue()==1&&SpUtils.getRole().intValue()==1){
			inviteBtn.setVisibility(View.GONE);
		}

		// Rows fade in over 50 ms while sliding down from one row height above over 200 ms; the
		// controller staggers each child by half the animation's duration.
		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(50);
		set.addAnimation(animation);

		animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(200);
		set.addAnimation(animation);

		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.5f);

		// 设置加载动画
		contactsLV.setLayoutAnimation(controller);
		mPullToRefreshView=(PullToRefreshView)findViewById(R.id.contacts_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mPullToRefreshView.addBottomWidget();
		mPullToRefreshView.setLastUpdated(new Date().toLocaleString());

	}



	private void setlisten() {
		backLin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		inviteBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(context,InviteFriendAct.class));
				
			}
		});
		editDel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchUserEdit.setText("");
				
			}
		});
		
		// Position 0 is the header, so position-1 is the index into searchUserList.
		contactsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position 0 is the list header
				if (position < 1) {
					return;
				}
				Intent intent=new Intent();
				intent.setClass(context, MyProfileAct.class);
				intent.putExtra("user",(Serializable)searchUserList.get(position-1));
				startActivity(intent);
				
			}
		});
		// Hides the keyboard when the list is touched; returning false leaves scrolling and clicks
		// to the list.
		contactsLV.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (getCurrentFocus() != null
						&& getCurrentFocus().getWindowToken() != null) {
					imm.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
				return false;
			}
		});
		searchUserEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String strTmp = String.valueOf(s);
				// onTextChanged already runs on the main thread, where runOnUiThread runs the
				// Runnable at once.
				runOnUiThread(new Runnable() {

					public void run() {
						if (!strTmp.equals("")) {
							editDel.setVisibility(View.VISIBLE);
						} else {
							editDel.setVisibility(View.GONE);
						}

						// searchUserList is refilled in place, so refresh is handed the same list
						// the adapter already holds.
						localWeiboFriends(strTmp);
						if (adapter != null) {
							adapter.refresh(searchUserList);
						}
					}
				});

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

	}
	
	/**
	 * 
	 * @Title: localWeiboFriends
	 * @Description: 查询
	 * @param: @param input 搜索名字
	 * @return: void
	 */
	private void localWeiboFriends(String input) {
		// Clearing and refilling in place, instead of assigning a new list, keeps the adapter and
		// the item-click handler on the same object.
		if(!searchUserList.isEmpty()){
			searchUserList.clear();
		}
		searchUserList.addAll(autoSearchUser(input));
	}
	
	/**
	 * 
	 * @Title: autoSearchUser
	 * @Description: 返回搜索结果
	 * @param: @param input 搜索名字
	 * @return: List<User>
	 */
	private List<User> autoSearchUser(String input) {
		// Empty input returns the full users list itself; the caller copies it into
		// searchUserList.
		if (input == null || "".equals(input)) {
			return users;
		}
		// The query is turned into pinyin so it can be compared with the keys built by
		// initPinyinUserMap.
		String pinYin = Pinyin4jUtil.getPinYin(input);
		List<User> list = new ArrayList<User>();
		// Keys from pinYin up to pinYin followed by U+FFFF are those starting with pinYin. With
		// keys "lizh", "zhangsan" and "zs" and the query "zh", this pass picks only "zhangsan".
		SortedMap<String, HashSet<User>> stringSortedMap = pinyinUserMap
				.subMap(pinYin, pinYin + (char) 0xFFFF);
		for (Map.Entry<String, HashSet<User>> entrySet : stringSortedMap
				.entrySet()) {
			HashSet<User> users = entrySet.getValue();
			for (User user : users) {
				// One user is stored under two keys and can match in both passes, so contains
				// keeps each user once.
				if (!list.contains(user)) {
					list.add(user);
				}
			}
		}

		// Second pass matches the query anywhere in a key, so in the example above "lizh" is added
		// here, after the prefix matches.
		for (String k : pinyinUserMap.keySet()) {
			if (k.indexOf(pinYin) != -1) {
				HashSet<User> set = pinyinUserMap.get(k);
				for (User user : set) {
					if (!list.contains(user)) {
						list.add(user);
					}
				}
			}
		}
		return list;
	}

	/**
	 * Static, so it is shared by every instance of this activity and outlives any one of them;
	 * each rebuild clears it first.
	 */
	private static SortedMap<String, HashSet<User>> pinyinUserMap = new TreeMap<String, HashSet<User>>();
	
	/**
	 * 
	 * @Title: initPinyinUserMap
	 * @Description: 初始化名字拼音
	 * @return: void
	 */
	private void initPinyinUserMap() {
		// For a name whose two characters give "zhang" and "san", the user is stored under
		// "zhangsan" and under "zs". Names that are null or empty are not indexed and cannot be
		// found by a non-empty search.
		if (users == null || users.size() == 0) {
			return;
		}
		for (User user : users) {
			String name = user.getNickName();
			if (name == null || "".equals(name)) {
				continue;
			}
			String pinyin = "";
			String firstChars = "";
			for (int i = 0, len = name.length(); i < len; ++i) {
				// Takes one UTF-16 unit at a time; a character that getPinYin cannot convert is
				// kept as itself in both keys.
				String c = name.substring(i, i + 1);
				String subPinyin = Pinyin4jUtil.getPinYin(c);
				if (subPinyin == null || "".equals(subPinyin)) {
					subPinyin = c;
				}
				// subPinyin is non-empty here, either a pinyin result or the one-unit character c,
				// so substring(0, 1) cannot fail.
				String firstChar = subPinyin.substring(0, 1);
				pinyin += subPinyin;

				firstChars += firstChar;
			}

			addToMap(pinyin, user);
			addToMap(firstChars, user);
		}
	}
	/**
	 * 
	 * @Title: addToMap
	 * @Description: 添加到map
	 * @param: @param pinyin
	 * @param: @param user
	 * @return: void
	 */
	private void addToMap(String pinyin, User user) {
		// Users that share a key share one set; putting the set back after get covers both a new
		// key and an existing key.
		HashSet<User> set = pinyinUserMap.get(pinyin);
		if (set == null) {
			set = new HashSet<User>();
		}
		set.add(user);
		pinyinUserMap.put(pinyin, set);
	}

	private void getAllContactsData(){
        String finalUrlString=null;
		try {
			// The member URL for the community is signed with the stored access token and token
			// secret.
			finalUrlString = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
			        WebApi.DOMIAN+"/community/"+SpUtils.getCummunityid()+"/member");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				authRetried=false;
				// Both indexes are rebuilt from users, which this callback has just extended.
				pinyinUserMap.clear();
				contacts = (ArrayList<Contact>)JsonTools.gson.fromJson(t.toString(), new TypeToken<ArrayList<Contact>>() {}.getType());
				try {
					for (Contact contact : contacts) {
						// addAll appends, so a caller must clear users first: onHeaderRefresh
						// does, and onCreate only gets here when users is empty.
						users.addAll(contact.getUserList());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				initPinyinUserMap();
				if(!searchUserList.isEmpty()){
					searchUserList.clear();
				}

				try {
					// The save thread gets its own copy, so clearing users on a later refresh does
					// not change the list it loops over.
					final List<User> savedUsers = new ArrayList<User>(users);
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							for (User user : savedUsers) {
								// Each user is stamped with the current login id, so the query in
								// onCreate finds these rows next time.
								user.setLoginUId(SpUtils.getUserId());
								db.save(user);
							}
						}
					}).start();
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				searchUserList.addAll(users);
				// A new adapter rebuilds the letter section index for the new list.
				adapter = new LinkManListAdapter(context, searchUserList);
				contactsLV.setAdapter(adapter);
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onSuccess(t);
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// A 401 reloads the login info and then sends the same request again, once.
				if(errorNo==401&&!authRetried){
					// The flag is set before the second request, so a second 401 takes the else
					// branch. The dialog is dismissed below even while that retry is still
					// running.
					authRetried=true;
					LoginAct.getLoginInfo(context);
					getAllContactsData();
				}else{
					authRetried=false;
				}
				handler.sendEmptyMessage(REMOVEDIALOG);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	
	}
	

	/************************ 所有联系人处理 ***********************************/
	/**
	 * Adapter
	 */
	public class LinkManListAdapter extends BaseAdapter {
		private static final String TAG = "AllLinkManListAdapter";
		protected LayoutInflater mInflater;
		private List<User> list;
		private Context context;

		/**
		 * Walks the list once and starts a section wherever a user's letter differs from the
		 * previous one, ignoring case. Letters A, A, B give the index A to 0 and B to 2, and
		 * sections [A, null, B]. If a letter returns later in the list, the later index overwrites
		 * the earlier one.
		 */
		public LinkManListAdapter(Context context, List<User> list) {
			this.context = context;
			this.list = list;
			this.mInflater = LayoutInflater.from(context);

			int size = list.size();
			linkmansections = new String[size];
			for (int i = 0; i < size; i++) {
				String currentStr = Utils.getAlpha(list.get(i).getPinyin());
				// Row 0 is compared with a single space, so it starts a section unless getAlpha
				// returns a space.
				String previousStr = (i - 1) >= 0 ? Utils.getAlpha(list
						.get(i - 1).getPinyin()) : " ";
				if (!previousStr.equalsIgnoreCase(currentStr)) {
					String name = Utils.getAlpha(list.get(i).getPinyin());
					alphaLinkManIndexer.put(name, i);
					linkmansections[i] = name;
				}
			}
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are recycled: child views are looked up once and kept in a ViewHolder on the
			// view's tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.all_linkman_item, null);
				holder.allThumbImg = (CircularImage) convertView
						.findViewById(R.id.all_thumb_img);
				holder.allNameTv = (TextView) convertView
						.findViewById(R.id.all_name_tv);
				holder.phone = (ImageView) convertView.findViewById(R.id.phone);
				holder.message = (ImageView) convertView
						.findViewById(R.id.message);

				holder.alpha = (TextView) convertView
						.findViewById(R.id.link_alpha);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final User user = list.get(position);
			VBuluoApp.getInstance().mPhotoBitmap
					.display(holder.allThumbImg, WebApi.USER_ICON_HOST+user.getAvatar(),
							VBuluoApp.loadingBt, VBuluoApp.loadingBt);
			holder.allNameTv.setText(user.getNickName());

			// Same letter test as the constructor: the letter header shows only on the first row
			// of each section.
			String currentStr = Utils
					.getAlpha(list.get(position).getPinyin());
			String previousStr = (position - 1) >= 0 ? Utils.getAlpha(list
					.get(position - 1).getPinyin()) : " ";

			if (!previousStr.equalsIgnoreCase(currentStr)) {
				holder.alpha.setVisibility(View.VISIBLE);
				holder.alpha.setText(currentStr);
			} else {
				holder.alpha.setVisibility(View.GONE);
			}

            // The user's own row and rows without a phone get placeholder icons. Listeners are
            // cleared because a recycled view may still hold another user's listeners.
            if(list.get(position).getPhone()==null||list.get(position).getUserId().equals(SpUtils.getUserId())){
            	holder.phone.setImageResource(R.drawable.move_img);
				holder.message.setImageResource(R.drawable.move_img);
				holder.phone.setOnClickListener(null);
				holder.message.setOnClickListener(null);
            }else{
          	  if(list.get(position).getPhone()!=null){
      			holder.phone.setImageResource(R.drawable.phone_call);
      			holder.message.setImageResource(R.drawable.message0);
      			
      			holder.phone.setOnClickListener(new View.OnClickListener() {
      				
      				@Override
      				public void onClick(View v) {
      					Intent intent = new Intent();
      					// ACTION_CALL places the call directly and needs the CALL_PHONE
      					// permission.
      					intent.setAction(Intent.ACTION_CALL);
      					intent.setData(Uri.parse("tel:" + user.getPhone().toString()));
      					startActivity(intent);
      				}
      			});
      			holder.message.setOnClickListener(new View.OnClickListener() {
      				private Intent sintent;

      				@Override
      				public void onClick(View v) {
      					sintent = new Intent();
      					// ACTION_SENDTO with an smsto URI opens a text message to the user's phone
      					// number.
      					sintent.setAction(Intent.ACTION_SENDTO);
      					sintent.setData(Uri.parse("smsto:" + user.getPhone()));
      					startActivity(sintent);
      				}
      			});
      			
      		}
		}

			return convertView;
		}

		private class ViewHolder {
			public CircularImage allThumbImg;
			public TextView allNameTv;
			public ImageView allSexImg;
			public TextView alpha;
			public ImageView phone;
			public ImageView message;
		}

		/**
		 * Swaps the list the adapter reads and redraws; the section index is not rebuilt here.
		 */
		public void refresh(List<User> list) {
			this.list = list;
			notifyDataSetChanged();
		}

		public void refresh() {
			notifyDataSetChanged();
		}

	}



	private void initOverlay() {
		linkOverlay = (TextView) LayoutInflater.from(context).inflate(
				R.layout.overlay, null);
		// Background alpha is 180 of 255, so the overlay is partly see-through.
		linkOverlay.getBackground().setAlpha(180);
		linkOverlay.setVisibility(View.GONE);
		try {
			WindowManager windowManager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
			// Not focusable and not touch modal, so touches and key input still reach the activity
			// under the overlay.
			lp.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
					| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			lp.format = PixelFormat.RGBA_8888;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
			// The overlay is its own window over the activity; if adding it fails, the error is
			// only logged.
			windowManager.addView(linkOverlay, lp);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class LetterListViewListener implements
			MyLetterListView.OnTouchingLetterChangedListener {

		@Override
		public void onTouchingLetterChanged(String s) {
			// Letters with no section in the current list are ignored.
			if (alphaLinkManIndexer.get(s) != null) {
				int position = alphaLinkManIndexer.get(s);

				contactsLV.setSelection(position + 1);
				linkOverlay.setText(linkmansections[position]);
				linkOverlay.setVisibility(View.VISIBLE);
				// Removing the pending hide first means the overlay stays up for one second after
				// the last letter change, not after the first.
				handler.removeCallbacks(linkOverlayThread);
				// 延迟一秒后执行，让overlay为不可见
				handler.postDelayed(linkOverlayThread, 1000);
			}
		}
	}

	// 设置overlay不可见
	private class LinkOverlayThread implements Runnable {

		@Override
		public void run() {
			linkOverlay.setVisibility(View.GONE);
		}
	}

	/**
	 * Created without a Looper during construction, so it is bound to the main thread and runs
	 * messages sent from worker threads there.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOWDIALOG:
				proDialog.show();
				break;
			case REMOVEDIALOG:
				proDialog.dismiss();
				break;
			case SETADAPTER:
				// Built around searchUserList, so later in-place changes to that list show up
				// after refresh.
				adapter = new LinkManListAdapter(context, searchUserList);
				contactsLV.setAdapter(adapter);
				break;
			}

		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause so Umeng analytics records each visible session of this page.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

	}

	@Override
	protected void onDestroy() {
		// Removes the overlay window so it does not outlive the activity; the catch covers an
		// overlay that was never added.
		try {
			((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(linkOverlay);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		refreshType=FOOTER;
		onrefreshFinish();
		
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		refreshType=HEADER;
		handler.sendEmptyMessage(SHOWDIALOG);
		users.clear();
		searchUserList.clear();
		// Removes every cached User row, whatever its loginUId, so the fetch below rebuilds the
		// cache.
		db.deleteAll(User.class);
		getAllContactsData();
		mPullToRefreshView.setLastUpdated(new Date().toLocaleString());
		// Completes the pull gesture at once; the request is still running, and the progress
		// dialog covers the wait.
		onrefreshFinish();
		
	}
	
	private void onrefreshFinish() {
		// NORMAL completes nothing, so only a pull that has started is ended.
		if(refreshType==HEADER){
			mPullToRefreshView.onHeaderRefreshComplete();
		}else if(refreshType==FOOTER){
			mPullToRefreshView.onFooterRefreshComplete();
		}
	}
	
	
}
