/*
 * Lets the logged-in user type feedback and send it to the server. Each edit passes through the
 * text watcher, which trims the text to a weighted length of 100, refreshes the counter through
 * setLeftCount and enables the send button only when text is present. Pressing send rejects blank
 * or whitespace-only text; otherwise it starts CommitFeedBackAsyncTask with the user's session id
 * and shows a success or failure toast based on its boolean result.
 */
package com.ixleria.gaokao.center;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixleria.gaokao.BaseActivity;
import com.ixleria.gaokao.R;
import com.ixleria.gaokao.center.task.CommitFeedBackAsyncTask;
import com.ixleria.gaokao.databases.UserHelper;
import com.ixleria.gaokao.home.task.BaseAsyncTask;
import com.ixleria.gaokao.user.entity.UserEntity;
import com.ixleria.gaokao.widget.CustomToast;

public class FeedBackActivity extends BaseActivity implements OnClickListener
{
	private TextView  title_name;
	private ImageView iv_close;
	
	private EditText mEditText;
	private TextView txt_count;
	
	private Button btn_commit;
	private UserEntity userEntity;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		// Read once at creation; the send path calls getSid on it without a null check, so this
		// screen expects a logged-in user.
		userEntity = UserHelper.getInstance(this).getLoginedUser();
		initUI();
	}

	private void initUI()
	{
		title_name = (TextView) findViewById(R.id.title_name);
		title_name.setText(R.string.feedback);
		
		iv_close = (ImageView) findViewById(R.id.iv_close);
		iv_close.setOnClickListener(this);
		
		
		mEditText = (EditText) findViewById(R.id.et_content);
		mEditText.addTextChangedListener(mTextWatcher);
		txt_count = (TextView) findViewById(R.id.text_count);
		
		btn_commit = (Button) findViewById(R.id.btn_commit);
		btn_commit.setOnClickListener(this);
		
		// Stays disabled until the watcher sees at least one character.
		btn_commit.setEnabled(false);
	}
	

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.iv_close)
		{
			finish();
		}
		else if (v.getId() == R.id.btn_commit)
		{
			String content = mEditText.getText().toString();
			// isEmpty alone would accept "   "; the trim check also rejects whitespace-only input.
			if(!TextUtils.isEmpty(content) && !content.trim().equals("")) 
			{
				commitRequest(userEntity.getSid(), content);
			}
			else
			{
				Toast.makeText(this, "请输入内容", Toast.LENGTH_SHORT).show();
			}
			
		}

	}

	/**
	 * 计算文本框的长度 返回进位取整后的最大数
	 * 
	 * @param c 计算的内容
	 * */
	private long calculateLength(CharSequence c)
	{
		// Codes 1 to 126 count as half a unit and every other char, such as a Chinese character,
		// as one; Math.round rounds .5 up. So "ab中" gives 0.5+0.5+1 = 2, "abc" gives 1.5 → 2, and
		// 200 ASCII chars or 100 Chinese chars reach MAX_COUNT.
		double len = 0;
		for (int i = 0; i < c.length(); i++)
		{
			int tmp = (int) c.charAt(i);
			if (tmp > 0 && tmp < 127)
			{
				len += 0.5;
			}
			else
			{
				len++;
			}
		}

		return Math.round(len);
	}
	
	/** 定义最大文本框输入长度 */
	private static final int    MAX_COUNT    = 100;
	private TextWatcher mTextWatcher = new TextWatcher()
	{
		private int editStart;
		private int editEnd;

		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{}

		/**
		 * 该方法中s为输入对象，start为输入字符初始位置，count为输入字符个数，before为被替换的字符个数
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{}

		/** 超出最大长度时删除光标前多余的字符，并更新提交按钮和字数显示 */
		@Override
		public void afterTextChanged(Editable s)
		{
			editStart = mEditText.getSelectionStart();
			editEnd = mEditText.getSelectionEnd();
			// Without detaching, the delete and setText below would fire afterTextChanged again
			// and re-enter this method.
			mEditText.removeTextChangedListener(mTextWatcher);
			while (calculateLength(s.toString()) > MAX_COUNT)
			{
				// Removes one char before the cursor on each pass until the weighted length fits.
				// For example, typing a 101st Chinese char with the cursor at 101 deletes range
				// [100,101) once.
				s.delete(editStart - 1, editEnd);
				editStart--;
				editEnd--;
			}
			mEditText.setText(s);
			// Puts the cursor back at the position shifted left by the number of deleted chars.
			mEditText.setSelection(editStart);
			
			mEditText.addTextChangedListener(mTextWatcher);
			
			// This checks the raw length, so whitespace alone enables the button; onClick rejects
			// that case.
			if(s.length() > 0) {
				btn_commit.setEnabled(true);
			}else {
				btn_commit.setEnabled(false);
			}
			setLeftCount();
		}

	};                                                                                                                                  
																																										
	/**
	 * 显示已输入字数/最大字数
	 */
	private void setLeftCount()
	{
		// Shows the weighted length, not the char count, e.g. "37/100".
		txt_count.setText(getInputCount() + "/" + MAX_COUNT);
	}

	/**
	 * 获取已输入字数
	 */
	private long getInputCount()
	{
		return calculateLength(mEditText.getText().toString());
	}
	
	public void commitRequest(String sid, String errorDescription)
	{
		new CommitFeedBackAsyncTask(this, sid, errorDescription, new BaseAsyncTask.AsyncTaskCallBack()
		{

			@Override
			public void onAsyncTaskSucces(Object object)
			{
				// The task's result is cast to Boolean. onAsyncTaskFailure is empty, so a failed
				// request shows no toast.
				boolean isSuccessed = (Boolean) object;
				if (isSuccessed)
				{
					CustomToast.makeText(FeedBackActivity.this, R.drawable.ic_right, R.string.send_success,
							Toast.LENGTH_SHORT).show();
				}
				else
				{
					CustomToast.makeText(FeedBackActivity.this, R.drawable.ic_wrong, R.string.send_failed,
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onAsyncTaskFailure(Throwable t, int errorNo, String strMsg)
			{}
		});
	}

}
