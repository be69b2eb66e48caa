/*
 * Lets the user pick a score of one to five stars and write a comment for a task card, then posts
 * both to the server to create or update an evaluation. onCreate reads the starting score,
 * comment, created flag and task from the launching Intent, then draws them with updateInfo and
 * wires the listeners. The star listeners and updateInfo share the score and comment fields. The
 * done button reads those fields and, once the comment has at least five characters, shows the
 * progress dialog through the handler and calls createEvaluation or updateEvaluation depending on
 * created. On success it returns the launching intent as its result and finishes; on failure it
 * shows the alert.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telririo.vbuluo.model.Task;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.JsonTools;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;
import com.telririo.vbuluo.utils.afinal.http.AjaxParams;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.DecoderException;

public class EvaluationAct extends Activity {
	/**
	 * Lets the request code and the network callbacks toggle the progress dialog with
	 * sendEmptyMessage instead of touching the dialog directly; message codes other than the two
	 * below do nothing.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOWDIALOG:
				proDialog.show();
				break;
			case REMOVEDIALOG:
				proDialog.dismiss();
			default:
				break;
			}
		}
	};

	public static final int SHOWDIALOG = 1112;
	public static final int REMOVEDIALOG = 1113;

	private ImageButton iBtn1, iBtn2, iBtn3, iBtn4, iBtn5;
	private LinearLayout evaBack;
	private Button evaDoneBtn;
	private AlertDialog.Builder alert;
	private IProgressDialog proDialog;
	private EditText commentView;
	private TextView scoreText;
	private FinalHttp finalHttp;
	/**
	 * 0 means no evaluation exists yet, so done posts to the create path; 1 means done posts to
	 * the update path; any other value sends no request.
	 */
	private int created;
	/**
	 * Kept so the same intent can be handed back through setResult when a request succeeds.
	 */
	private Intent intent;

	/**
	 * Ranges from 0 to 5, where 0 means no star is lit.
	 */
	private int score;
	private String comment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.evaluation);
		initUi();

		intent = getIntent();
		// When the extras are absent, score and created default to 0, so the screen starts with no
		// stars and takes the create path; comment may then be null.
		score = intent.getIntExtra("score", 0);
		created = intent.getIntExtra("created", 0);
		comment = intent.getStringExtra("comment");
		// The task must be present, because both request methods build their URL from its card id.
		task = (Task) (intent.getExtras().get("task"));

		// Must run after initUi, since it writes into the views that initUi looks up.
		updateInfo(score, comment);

		finalHttp = new FinalHttp();

		setListener();

	}

	private void initUi() {
		// One builder serves both the length warning and the network failure message; each caller
		// sets the message before calling show.
		alert = new AlertDialog.Builder(this);
		alert.setTitle("提示").setMessage("请输入至少五字的评论！")
				.setPositiveButton("确定", null).create();

		proDialog = new IProgressDialog(this);

		iBtn1 = (ImageButton) findViewById(R.id.eva_grade_star_1);
		iBtn2 = (ImageButton) findViewById(R.id.eva_grade_star_2);
		iBtn3 = (ImageButton) findViewById(R.id.eva_grade_star_3);
		iBtn4 = (ImageButton) findViewById(R.id.eva_grade_star_4);
		iBtn5 = (ImageButton) findViewById(R.id.eva_grade_star_5);
		commentView = (EditText) findViewById(R.id.eva_comment);
		evaBack = (LinearLayout) findViewById(R.id.eva_back_lin);
		evaDoneBtn = (Button) findViewById(R.id.eva_done_btn);

		scoreText = (TextView) findViewById(R.id.score_text);

	}

	private void setListener() {
		// Each star listener first copies the current text out of the EditText, because updateInfo
		// rewrites that field with the comment it is given, and passing the copy keeps what the
		// user has typed.
		iBtn1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				score = 1;
				comment = commentView.getText().toString().trim();
				scoreText.setText("1.0");
				updateInfo(score, comment);

			}
		});
		iBtn2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				score = 2;
				comment = commentView.getText().toString().trim();
				scoreText.setText("2.0");
				updateInfo(score, comment);

			}
		});
		iBtn3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				score= 3;
				comment = commentView.getText().toString().trim();
				scoreText.setText("3.0");
				updateInfo(score, comment);
			}
		});
		iBtn4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				score= 4;
				comment = commentView.getText().toString().trim();
				scoreText.setText("4.0");
				updateInfo(score, comment);
			}
		});
		iBtn5.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				score= 5;
				comment = commentView.getText().toString().trim();
				scoreText.setText("5.0");
				updateInfo(score, comment);
			}
		});
		evaBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();

				intent.setClass(getApplicationContext(),
						TaskCardDetailAct.class);
				// Finishes without calling setResult, so the caller gets the default result code
				// rather than SETTING_EVALUATION_UPDATE.
				finish();
			}
		});
		evaDoneBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				comment = commentView.getText().toString().trim();
				// Length is measured after trimming, so "  good  " counts as four characters and
				// brings up the alert.
				if (comment.length() >= 5) {

					// The dialog is shown before the request; both callbacks send REMOVEDIALOG to
					// hide it.
					handler.sendEmptyMessage(SHOWDIALOG);
					if (created == 0) {
						createEvaluation(score, comment);
					} else if (created == 1) {
						updateEvaluation(score, comment);
					}
				} else {
					alert.setMessage("请输入至少五字的评论！");
					alert.show();
				}

			}
		});
	}

	/*****************************
	 * 网络请求相关
	 */
	public void createEvaluation(int score, String comment) {

		// Builds the request URL from the stored access token and secret using HmacUtil; the path
		// is /evaluate/card/{cardId}/create.
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/evaluate/card/" + task.getCardId()
							+ "/create");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		AjaxParams params = new AjaxParams();
		// The score is sent as its decimal string, so 3 becomes "3".
		params.put("score", "" + score);
		params.put("comment", comment);
		finalHttp.post(finalUrlString, params, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				Task task = JsonTools
						.fromJson(t.toString(), Task.class);
				// Returns the unchanged launching intent with the result code
				// SETTING_EVALUATION_UPDATE, then hides the dialog and closes the screen.
				setResult(Setting.SETTING_EVALUATION_UPDATE, intent);
				handler.sendEmptyMessage(REMOVEDIALOG);
				finish();
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// On failure the activity stays open with the same score and comment, so the user
				// can press done again.
				handler.sendEmptyMessage(REMOVEDIALOG);
				alert.setMessage("操作异常，请重试！");
				alert.show();
			}

		});
	}

	/**
	 * Works like createEvaluation, posting the same score and comment, except that the path ends
	 * in /update.
	 */
	public void updateEvaluation(int score, String comment) {
		String finalUrlString = null;
		try {
			finalUrlString = HmacUtil.buildAccessRequestURL(
					SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.DOMIAN + "/evaluate/card/" + task.getCardId()
							+ "/update");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DecoderException e) {
			e.printStackTrace();
		}
		AjaxParams params = new AjaxParams();
		params.put("score", "" + score);
		params.put("comment", comment);
		finalHttp.post(finalUrlString, params, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				Task task = JsonTools
						.fromJson(t.toString(), Task.class);

				setResult(Setting.SETTING_EVALUATION_UPDATE, intent);

				handler.sendEmptyMessage(REMOVEDIALOG);
				finish();
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				handler.sendEmptyMessage(REMOVEDIALOG);
				alert.setMessage("操作异常，请重试！");
				alert.show();
			}

		});
	}

	/**
	 * 刷新界面相关信息
	 */
	private void updateInfo(int score, String comment) {
		// A score of n lights the first n stars and dims the rest; for example, 3 highlights stars
		// one to three, dims four and five, and shows "3.0". A value outside 0 to 5 leaves the
		// stars and the score text unchanged.
		switch (score) {
		case 0:
			scoreText.setText("0.0");
			iBtn1.setImageDrawable(getResources().getDrawable(
					R.drawable.eva_star_2x));
			iBtn2.setImageDrawable(getResources().getDrawable(
					R.drawable.eva_star_2x));
			iBtn3.setImageDrawable(getResources().getDrawable(
					R.drawable.eva_star_2x));
			iBtn4.setImageDrawable(getResources().getDrawable(
					R.drawable.eva_star_2x));
			iBtn5.setImageDrawable(getResources().getDrawable(
					R.drawable.eva_star_2x));
			break;
		case 1:
			scoreText.setText("1.0");
			iBtn1.setImageDrawable(getResources().getDrawable(
					R.drawable.eva_star_highlight_2x));
			iBtn2.setImageDrawable(getResources().getDrawable(
					R.drawable.eva_star_2x));
			iBtn3.setImageDrawable(getResources().getDrawable(
					R.drawable.eva_star_2x));
			iBtn4.setImageDrawable(getResources().getDrawable(
					R.drawable.eva_star_2x));
			iBtn5.setImageDrawable(getResources().getDrawable(
					R.drawable.eva_star_2x));
			break;
		case 2:
			scoreText.setText("2.0");
			iBtn1.setImageDrawable(getResources().getDrawable(
					R.drawable.eva_star_highlight_2x));
			iBtn2.setImageDrawable(getResources().getDrawable(
					R.drawable.eva_star_highlight_2x));
			iBtn3.setImageDrawable(getResources().getDrawable(
					R.drawable.eva_star_2x));
			iBtn4.setImageDrawable(getResources().getDrawable(
					R.drawable.eva_star_2x));
			iBtn5.setImageDrawable(getResources().getDrawable(
					R.drawable.eva_star_2x));
			break;
		case 3:
			scoreText.setText("3.0");
			iBtn1.setImageDrawable(getResources().getDrawable(
					R.drawable.eva_star_highlight_2x));
			iBtn2.setImageDrawable(getResources().getDrawable(
					R.drawable.eva_star_highlight_2x));
			iBtn3.setImageDrawable(getResources().getDrawable(
					R.drawable.eva_star_highlight_2x));
			iBtn4.setImageDrawable(getResources().getDrawable(
					R.drawable.eva_star_2x));
			iBtn5.setImageDrawable(getResources().getDrawable(
					R.drawable.eva_star_2x));
			break;
		case 4:
			scoreText.setText("4.0");
			iBtn1.setImageDrawable(getResources().getDrawable(
					R.drawable.eva_star_highlight_2x));
			iBtn2.setImageDrawable(getResources().getDrawable(
					R.drawable.eva_star_highlight_2x));
			iBtn3.setImageDrawable(getResources().getDrawable(
					R.drawable.eva_star_highlight_2x));
			iBtn4.setImageDrawable(getResources().getDrawable(
					R.drawable.eva_star_highlight_2x));
			iBtn5.setImageDrawable(getResources().getDrawable(
					R.drawable.eva_star_2x));
			break;
		case 5:
			scoreText.setText("5.0");
			iBtn1.setImageDrawable(getResources().getDrawable(
					R.drawable.eva_star_highlight_2x));
			iBtn2.setImageDrawable(getResources().getDrawable(
					R.drawable.eva_star_highlight_2x));
			iBtn3.setImageDrawable(getResources().getDrawable(
					R.drawable.eva_star_highlight_2x));
			iBtn4.setImageDrawable(getResources().getDrawable(
					R.drawable.eva_star_highlight_2x));
			iBtn5.setImageDrawable(getResources().getDrawable(
					R.drawable.eva_star_highlight_2x));
			break;

		default:
			break;
		}
		// Runs for every score, so the caller has to pass the text it wants to keep.
		commentView.setText(comment);
	}

	/**
	 * Set in onCreate and read by both request methods for the card id.
	 */
	private Task task;

}
