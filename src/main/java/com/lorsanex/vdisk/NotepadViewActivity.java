/*
 * Shows, edits and creates a single note, switching one screen between three modes held in mMode.
 * onCreate reads the launching intent, binds the widgets and listeners, and then calls changeMode.
 * For an existing note it also starts NotepadViewTask, which replaces the intent copy with the
 * server copy and renders it in a WebView. In EDIT and NEW mode the WPEditText holds styled spans.
 * The format toggles and the link and image dialogs change those spans. Saving turns the spans
 * back into HTML and sends them through QuareManager in a background task, then stores the note
 * locally through InfoHelper and finishes with a result. In NEW mode a popup list picks or creates
 * the note's category.
 */
package com.lorsanex.vdisk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.ImageSpan;
import android.text.style.QuoteSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;
import com.iflytek.ui.RecognizerDialogListener;
import com.lorsanex.vdisk.action.EditTextWatcherListener;
import com.lorsanex.vdisk.action.TabChanger;
import com.lorsanex.vdisk.adapter.NotepadTypeOptionsAdapter;
import com.lorsanex.vdisk.exception.RedirectsException;
import com.lorsanex.vdisk.model.Group;
import com.lorsanex.vdisk.model.NotepadInfo;
import com.lorsanex.vdisk.model.NotepadType;
import com.lorsanex.vdisk.model.ReturnMessage;
import com.lorsanex.vdisk.util.App;
import com.lorsanex.vdisk.util.EscapeUtils;
import com.lorsanex.vdisk.util.InfoHelper;
import com.lorsanex.vdisk.util.QuareManager;
import com.lorsanex.vdisk.util.StringUtil;
import com.lorsanex.vdisk.view.WPEditText;
import com.lorsanex.vdisk.view.WPHtml;
import com.lorsanex.vdisk.view.WPUnderlineSpan;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 记事管理
 * 
 * @category Activity
 */
public class NotepadViewActivity extends BaseActivity implements TabChanger,
		RecognizerDialogListener {

	/**
	 * Three display states. VIEW renders stored HTML read-only in the WebView, EDIT loads it into
	 * the span editor, and NEW starts an empty editor for a category. changeMode switches the
	 * visible views to match mMode.
	 */
	public enum MODE {
		VIEW, EDIT, NEW
	};

	private static final String TAG = "NotepadActivity";

	private static final boolean DEBUG = false;

	private String mInitParams;

	private Context mContext;
	/**
	 * The note shown or edited: first built from intent extras in getInitData, then replaced by
	 * NotepadViewTask's result. It stays null in NEW mode, which is why onCreate starts the load
	 * task only when it is set.
	 */
	private NotepadInfo mInfo;
	/**
	 * Read by changeMode, onKeyDown and handleTitleEvent to decide what back, the right title
	 * button and the title tap do.
	 */
	private MODE mMode;

	private Button mLinkButton;
	private ToggleButton mBoldButton;
	private ToggleButton mEmButton;
	private ToggleButton mUnderlineButton;
	private ToggleButton mStrikeButton;

	private EditText mEtTitle;
	private TextView mTvTitle;
	private WebView mWebView;

	/**
	 * Category of the note, first taken from the intent extras. In NEW mode the popup list can
	 * replace both values, and they go to the save tasks and into the result intent.
	 */
	private String sortName;
	private String sortId;

	/**
	 * Rich-text editor used in EDIT and NEW. Its selection listener syncs the format toggles and
	 * opens the link or image dialogs, and its text watcher extends the active styles over typed
	 * text.
	 */
	private WPEditText mEtContent;

	/**
	 * The editor view moves between these containers. The first touch-up moves mEtContent from
	 * smallEditorWrap into contentEditorWrap, hides titleArea and contentArea and shows formatBar;
	 * finishEditing reverses each step.
	 */
	private View titleArea;
	private View contentArea;
	private LinearLayout smallEditorWrap;
	private LinearLayout contentEditorWrap;
	private RelativeLayout formatBar;

	private RelativeLayout toplayout;
	private ImageView mTopArrow;
	private AlertDialog.Builder mDialog;
	private ProgressDialog mProgressDialog;
	/**
	 * Set only when NotepadViewTask got the note from the server. The right title button refuses
	 * to enter EDIT until then, so a note known only from its local copy cannot be edited.
	 */
	private Boolean isLoadComplete = false;
	private Boolean isFirstEdit = false;// 第一次进入编辑已经显示的内容
	private Boolean isShowEdit = false;// 编辑已经显示的内容后，才能点超链接
	/**
	 * True while NotepadEditTask or NotepadAddTask runs. The save branches of handleTitleEvent
	 * check it, so a second tap does not start a second upload.
	 */
	private Boolean isSaveTime = false;
	/**
	 * Set when the selection listener opens a link or image dialog, and cleared in that dialog's
	 * dismiss listener. Further cursor moves inside the same span therefore do not stack a second
	 * dialog.
	 */
	private Boolean isOpenUrlDialog = false;
	private AlertDialog mLinkDialog;
	private AlertDialog mImgDialog;
	private PopupWindow mConnectPop;

	/**
	 * Start offset for styles applied to typed text. The selection listener, the format buttons
	 * and the link button copy the selection start into it, and afterTextChanged uses it as the
	 * start of new spans.
	 */
	private int styleStart;

	/**
	 * Guards initPopupWindow, so the category popup layout is inflated and bound to the adapter
	 * only once.
	 */
	private boolean initFlag = false;
	// 标示：保存后是否跳转到记事列表
	private boolean fromType = false;

	// 从这个页面添加文件夹
	private NotepadTypeOptionsAdapter optionsAdapter = null;
	/**
	 * Categories from local storage, with a blank NotepadType appended as the last row. The popup
	 * treats that last row as the entry that opens the new-category dialog.
	 */
	private ArrayList<NotepadType> typeArrayList;
	private ListView listView = null;
	private View vPopupWindow;

	/**
	 * The order of steps matters. getInitData sets mMode and mInfo before setUpViews binds the
	 * widgets, and changeMode needs both to show the right views. The load task runs only for an
	 * existing note.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;

		getInitData();

		setIsTop(false);
		setUpViews();
		setUpListeners();

		// In VIEW mode this renders the intent's content at once; NotepadViewTask later replaces
		// it with the server copy.
		changeMode();

		if (mInfo != null) {
			NotepadViewTask task = new NotepadViewTask();
			task.execute(mInfo.getId());
		}

		// The adapter is created empty here and is filled only when the popup opens, through
		// refreshNotepadTypeDatas from typeArrayList.
		optionsAdapter = new NotepadTypeOptionsAdapter(mContext);
		getNotepadTypeDatas();
	}

	/**
	 * 根据文件模式改变文件显示模式
	 */
	public void changeMode() {
		// Each mode sets the title bar icons and shows one of two sets: title text and WebView, or
		// title field and editor. EDIT first converts the stored HTML to spans; if that throws,
		// mMode goes back to VIEW and the views are left as they were.
		switch (mMode) {
		case VIEW:
			setTitleBar(getString(R.string.notepad_title_view));
			baseView.ibBack.setBackgroundResource(R.drawable.button_back);
			baseView.ibRight
					.setBackgroundResource(R.drawable.notepad_edit_selector);
			mTopArrow.setVisibility(View.GONE);
			mTvTitle.setText(mInfo.getTitle());
			mTvTitle.setVisibility(View.VISIBLE);
			mEtTitle.setVisibility(View.GONE);
			mEtContent.setVisibility(View.GONE);
			mWebView.setVisibility(View.VISIBLE);
			mWebView.getSettings().setLayoutAlgorithm(
					LayoutAlgorithm.SINGLE_COLUMN);
			if (mInfo.getContent() != null) {
				// The note body is wrapped in a fixed HTML page whose viewport meta follows the
				// device width. No base URL is given, so the page has no origin to resolve
				// relative links against.
				String html = htmlhead + mInfo.getContent() + htmlEnd;
				mWebView.loadDataWithBaseURL(null, html, mimeType, encoding,
						null);
			}
			break;

		case EDIT:
			// isFirstEdit lets the first afterTextChanged apply active styles even at cursor
			// position 0. isShowEdit stays false during setText, so selection events fired while
			// loading do not open link dialogs; it becomes true once the text is in place.
			isFirstEdit = true;
			isShowEdit = false;
			Spanned sp;
			baseView.ibBack.setBackgroundResource(R.drawable.button_back);
			baseView.ibRight.setBackgroundResource(R.drawable.mult_selector);
			mTopArrow.setVisibility(View.GONE);
			try {
				// U+FFFC, the object replacement character that stands under embedded objects such
				// as image spans, is stripped so it is not carried into the editor as plain text.
				String content = mInfo.getContent().replaceAll("\ufffc", "");
				// Only content carrying this fixed font-family and size style is rewritten. The
				// matching opening span tags, black colour spans, bare style attributes and all
				// closing span tags are removed before conversion, and any other content is
				// converted unchanged.
				if (content.indexOf("style=\"font-family:\'Heiti SC\';font-size:14px;") > -1) {
					content = content
							.replaceAll(
									"<span style=\"font-family:\'Heiti SC\';font-size:14px;font-style:italic;font-weight:bold;\">",
									"")
							.replaceAll(
									"<span style=\"font-family:\'Heiti SC\';font-size:14px;\">",
									"")
							.replaceAll(
									"style=\"font-family:\'Heiti SC\';font-size:14px;\"",
									"")
							.replaceAll("<span style=\"color:#000000;\">", "")
							.replaceAll("</span>", "");
				}
				// Any exception from the conversion lands in the catch below. It shows a toast,
				// sets mMode back to VIEW and leaves the editor hidden.
				sp = WPHtml.fromHtml(content, this, mInfo);
			} catch (Exception e) {
				showToast("复杂格式暂不支持编辑");
				mMode = MODE.VIEW;
				break;
			}
			mEtTitle.setText(mInfo.getTitle());
			mEtTitle.setVisibility(View.VISIBLE);
			mTvTitle.setVisibility(View.GONE);
			mEtContent.setText(sp);
			mEtContent.setVisibility(View.VISIBLE);
			mWebView.setVisibility(View.GONE);
			isShowEdit = true;
			break;
		case NEW:
			// The category name becomes the title, and the arrow is shown only in this mode,
			// matching handleTitleEvent, which opens the category popup only in NEW mode.
			setTitleBar(sortName);
			mTopArrow.setVisibility(View.VISIBLE);
			baseView.ibBack.setBackgroundResource(R.drawable.button_back);
			baseView.ibRight.setBackgroundResource(R.drawable.mult_selector);
			mTvTitle.setVisibility(View.GONE);
			mEtTitle.setVisibility(View.VISIBLE);
			mEtContent.setVisibility(View.VISIBLE);
			mWebView.setVisibility(View.GONE);

			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * show the cancel dialog
	 */
	private void showCancelDialog() {
		String alertString = (mMode == MODE.NEW) ? getString(R.string.notepad_quit_notif)
				: getString(R.string.notepad_cancel_notif);
		Dialog dg = new AlertDialog.Builder(mContext)
				.setTitle(alertString)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (mMode == MODE.NEW) {
									finish();
								} else {
									mMode = MODE.VIEW;
									changeMode();
								}
							}
						}).setNegativeButton("取消", null).create();
		dg.show();
	}

	/*
	 * 显示link的对话框
	 */
	private void showLinkDialog(String url, String text, final int tagStart,
			final int tagEnd) {
		LinearLayout linearLayout = new LinearLayout(mContext);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		final EditText linkURLET = new EditText(mContext);
		final EditText linkTextET = new EditText(mContext);
		linkURLET.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
		linkURLET.setHint(R.string.link_enter_url);
		linkTextET.setHint(R.string.link_enter_url_text);
		// Tapping the empty URL field fills in the scheme prefix and puts the cursor after it; 7
		// is that prefix's length.
		linkURLET.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (linkURLET.getText().toString().equals("")) {
					linkURLET.setText("http://");
					linkURLET.setSelection(7);
				}

			}
		});
		linkURLET.requestFocus();
		linearLayout.addView(linkURLET, new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		linearLayout.addView(linkTextET, new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		linkURLET.setText(url);
		linkTextET.setText(text);
		mLinkDialog = new AlertDialog.Builder(mContext)
				.setMessage(mContext.getString(R.string.set_link))
				.setView(linearLayout)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String linkURL = linkURLET.getText().toString();
						String linkText = linkTextET.getText().toString();
						// An empty or prefix-only URL must keep the dialog open. The private
						// mShowing field on the superclass of the dialog's class is set to false
						// by reflection, so the dismiss that follows the button click treats the
						// dialog as not showing and leaves it on screen. Reflection failures are
						// ignored.
						if (linkURL.equals("") || linkURL.equals("http://")) {
							Toast.makeText(mContext, "请输入URL", Toast.LENGTH_SHORT)
									.show();
							try {
								Field field = mLinkDialog.getClass()
										.getSuperclass()
										.getDeclaredField("mShowing");
								field.setAccessible(true);
								field.set(mLinkDialog, false);
							} catch (Exception e) {
							}
							return;
						} else {
							// A usable URL sets mShowing back to true so this click's dismiss does
							// close the dialog. The cancel button does the same, so an earlier
							// rejection cannot leave the flag false.
							try {
								Field field = mLinkDialog.getClass()
										.getSuperclass()
										.getDeclaredField("mShowing");
								field.setAccessible(true);
								field.set(mLinkDialog, true);
							} catch (Exception e) {
							}
						}

						try {
							if (linkURL.equals("http://") || linkURL.equals(""))
								return;
							WPEditText contentText = (WPEditText) findViewById(R.id.postContent);
							// These are the fields written by the link button. They are ordered so
							// that start is not after end before deleting or inserting.
							if (selectionStart > selectionEnd) {
								int temp = selectionEnd;
								selectionEnd = selectionStart;
								selectionStart = temp;
							}
							Editable editable = contentText.getText();
							// localDraft selects span mode: the link becomes a URLSpan over the
							// inserted text. The other branch inserts raw anchor markup as plain
							// text.
							if (localDraft) {

								if (linkText == null || linkText.equals("")) {
									// A non-zero tagEnd means an existing URLSpan is being
									// replaced, also one that starts at offset 0. The link button
									// passes 0, which inserts at the saved selection instead.
									if (tagEnd != 0) {
										editable.delete(tagStart, tagEnd);
										editable.insert(tagStart, linkURL);
										editable.setSpan(
												new URLSpan(linkURL),
												tagStart,
												tagStart + linkURL.length(),
												Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
										contentText.setSelection(tagStart
												+ linkURL.length());
									} else {
										// Example: with a selection of 4..9, the selection is
										// deleted, the URL is inserted at 4, a URLSpan is set from
										// 4 to 4 plus the URL's length, and the cursor goes after
										// it.
										if (selectionStart < selectionEnd)
											editable.delete(selectionStart,
													selectionEnd);
										editable.insert(selectionStart, linkURL);
										editable.setSpan(
												new URLSpan(linkURL),
												selectionStart,
												selectionStart
														+ linkURL.length(),
												Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
										contentText
												.setSelection(selectionStart
														+ linkURL.length());
									}
								} else {
									// With display text, the text is what gets inserted and
									// spanned, while the span's target is the URL. For example,
									// "site" replacing a link at 10 gives a span over 10..14.
									if (tagEnd != 0) {
										editable.delete(tagStart, tagEnd);
										editable.insert(tagStart, linkText);
										editable.setSpan(
												new URLSpan(linkURL),
												tagStart,
												tagStart + linkText.length(),
												Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
										contentText.setSelection(tagStart
												+ linkText.length());
									} else {
										if (selectionStart < selectionEnd)
											editable.delete(selectionStart,
													selectionEnd);
										editable.insert(selectionStart, linkText);
										editable.setSpan(
												new URLSpan(linkURL),
												selectionStart,
												selectionStart
														+ linkText.length(),
												Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
										contentText
												.setSelection(selectionStart
														+ linkText.length());
									}
								}
							} else {
								// Raw mode wraps the URL, or the display text, in an anchor tag.
								// The cursor lands after the whole tag, e.g. at 3 plus the tag
								// length.
								if (linkText == null || linkText.equals("")) {
									if (selectionStart < selectionEnd)
										editable.delete(selectionStart,
												selectionEnd);
									String urlHTML = "<a href=\"" + linkURL
											+ "\">" + linkURL + "</a>";
									editable.insert(selectionStart, urlHTML);
									contentText.setSelection(selectionStart
											+ urlHTML.length());
								} else {
									if (selectionStart < selectionEnd)
										editable.delete(selectionStart,
												selectionEnd);
									String urlHTML = "<a href=\"" + linkURL
											+ "\">" + linkText + "</a>";
									editable.insert(selectionStart, urlHTML);
									contentText.setSelection(selectionStart
											+ urlHTML.length());
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							Field field = mLinkDialog.getClass()
									.getSuperclass()
									.getDeclaredField("mShowing");
							field.setAccessible(true);
							field.set(mLinkDialog, true);
						} catch (Exception e) {
						}
					}
				}).create();
		// Dismissal clears isOpenUrlDialog so that the selection listener can open a dialog for
		// another span.
		mLinkDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface arg0) {
						mLinkDialog.dismiss();
						isOpenUrlDialog = false;
					}
				});
		mLinkDialog.show();

	}

	/*
	 * 显示image的对话框
	 */
	private void showImgDialog(final ImageSpan span, final int tagStart,
			final int tagEnd) {
		LinearLayout linearLayout = new LinearLayout(mContext);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		final EditText linkURLET = new EditText(mContext);
		linkURLET.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
		linkURLET.setHint(R.string.link_enter_url);
		linkURLET.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (linkURLET.getText().toString().equals("")) {
					linkURLET.setText("http://");
					linkURLET.setSelection(7);
				}

			}
		});
		linkURLET.requestFocus();
		linearLayout.addView(linkURLET, new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		linkURLET.setText(span.getSource());
		mImgDialog = new AlertDialog.Builder(mContext)
				.setMessage(mContext.getString(R.string.set_link))
				.setView(linearLayout)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String linkURL = linkURLET.getText().toString();
						if (linkURL.equals("") || linkURL.equals("http://")) {
							Toast.makeText(mContext, "请输入URL", Toast.LENGTH_SHORT)
									.show();
							try {
								Field field = mImgDialog.getClass()
										.getSuperclass()
										.getDeclaredField("mShowing");
								field.setAccessible(true);
								field.set(mImgDialog, false);
							} catch (Exception e) {
							}
							return;
						} else {
							try {
								Field field = mImgDialog.getClass()
										.getSuperclass()
										.getDeclaredField("mShowing");
								field.setAccessible(true);
								field.set(mImgDialog, true);
							} catch (Exception e) {
							}
						}

						try {
							if (linkURL.equals("http://") || linkURL.equals(""))
								return;
							WPEditText contentText = (WPEditText) findViewById(R.id.postContent);
							if (selectionStart > selectionEnd) {
								int temp = selectionEnd;
								selectionEnd = selectionStart;
								selectionStart = temp;
							}
							Editable editable = contentText.getText();
							// The placeholder gets bounds equal to its intrinsic size, because an
							// ImageSpan sizes and draws from its drawable's bounds.
							Drawable drawable = mContext.getResources()
									.getDrawable(R.drawable.img_default);
							drawable.setBounds(0, 0,
									drawable.getIntrinsicWidth(),
									drawable.getIntrinsicHeight());
							if (localDraft) {
								editable.removeSpan(span);
								editable.setSpan(new ImageSpan(drawable,
										linkURL), tagStart, tagEnd,
										Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								contentText.setSelection(tagEnd);
							} else {
								// Raw mode replaces the saved selection with an img tag typed as
								// text and puts the cursor after it.
								if (selectionStart < selectionEnd) {
									editable.delete(selectionStart,
											selectionEnd);
								}
								String urlHTML = "<img src=\"" + linkURL
										+ "\" />";
								editable.insert(selectionStart, urlHTML);
								contentText
										.setSelection(selectionStart
												+ urlHTML.length());
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							Field field = mImgDialog.getClass()
									.getSuperclass()
									.getDeclaredField("mShowing");
							field.setAccessible(true);
							field.set(mImgDialog, true);
						} catch (Exception e) {
						}
					}
				}).create();
		mImgDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface arg0) {
						mImgDialog.dismiss();
						isOpenUrlDialog = false;
					}
				});
		mImgDialog.show();

	}

	/**
	 * set up the views
	 */
	private void setUpViews() {

		setView(R.layout.notepad_view);
		baseView.ibBack.setVisibility(View.VISIBLE);

		baseView.ibRight.setVisibility(View.VISIBLE);
		baseView.ibRight.setBackgroundResource(R.drawable.notepad_edit_selector);

		mTopArrow = (ImageView) findViewById(R.id.top_arrow);
		toplayout = (RelativeLayout) findViewById(R.id.top);
		mEtTitle = (EditText) findViewById(R.id.et_title);
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		mWebView = (WebView) findViewById(R.id.html);
		mWebView.getSettings().setJavaScriptEnabled(false);
		mEtContent = (WPEditText) findViewById(R.id.postContent);

		mBoldButton = (ToggleButton) findViewById(R.id.bold);
		mEmButton = (ToggleButton) findViewById(R.id.em);
		mLinkButton = (Button) findViewById(R.id.link);
		mUnderlineButton = (ToggleButton) findViewById(R.id.underline);
		mStrikeButton = (ToggleButton) findViewById(R.id.strike);

		smallEditorWrap = (LinearLayout) findViewById(R.id.postContentEditorSmallWrapper);
		titleArea = findViewById(R.id.section1);
		contentArea = findViewById(R.id.section2);
		contentEditorWrap = (LinearLayout) findViewById(R.id.postContentEditorWrapper);
		formatBar = (RelativeLayout) findViewById(R.id.formatBar);
		// One progress dialog is shared by all tasks. Each task replaces its message and cancel
		// listener in onPreExecute before showing it.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		findViewById(R.id.layout_loading).setVisibility(View.GONE);

	}

	// 上次触摸的纵坐标，用于判断滑屏
	float lastYPos = 0;
	/**
	 * Never assigned in this file, so the span branches run everywhere and the raw-tag branches do
	 * not.
	 */
	public Boolean localDraft = true;// 草稿的形式
	public Boolean isFullScreenEditing = false;// 是否全屏编辑
	public Boolean isBackspace = false;// 是否是删除操作
	public Boolean imeBackPressed = false;// 返回键是否被点击
	public Boolean scrollDetected = false;// 屏幕是否滑屏

	/**
	 * Wires up the editor. A touch listener enters full-screen editing, a selection listener syncs
	 * the toggles and opens link and image dialogs, a text watcher extends the active styles as
	 * text is typed, and each format button is given its tag.
	 */
	private void setUpListeners() {
		mEtTitle.addTextChangedListener(new EditTextWatcherListener(mEtTitle));

		mEtContent.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// ACTION_DOWN resets the reference point. For actions numbered above ACTION_UP,
				// such as ACTION_MOVE, a change of more than 2 pixels from the last event marks a
				// scroll.
				float pos = event.getY();
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					lastYPos = pos;
				if (event.getAction() > MotionEvent.ACTION_UP
						&& ((lastYPos - pos) > 2 || (pos - lastYPos) > 2))
					scrollDetected = true;
				lastYPos = pos;

				// The first touch-up outside full-screen mode moves the editor into the
				// full-screen wrapper. It must be removed from smallEditorWrap first, because a
				// view can have only one parent.
				if (!isFullScreenEditing
						&& event.getAction() == MotionEvent.ACTION_UP) {
					isFullScreenEditing = true;
					findViewById(R.id.top).setVisibility(View.GONE);
					mEtContent.setFocusableInTouchMode(true);
					try {
						smallEditorWrap.removeView(mEtContent);
						titleArea.setVisibility(View.GONE);
						contentArea.setVisibility(View.GONE);
						contentEditorWrap.addView(mEtContent);
						contentEditorWrap.setVisibility(View.VISIBLE);
						formatBar.setVisibility(View.VISIBLE);
					} catch (Exception e) {
						e.printStackTrace();
					}
					mEtContent.requestFocus();

				} else if (event.getAction() == MotionEvent.ACTION_UP)
					scrollDetected = false;

				// Returning false lets the EditText handle the touch as well, so the cursor still
				// moves and the keyboard still opens.
				return false;
			}
		});

		mEtContent
				.setOnSelectionChangedListener(new WPEditText.OnSelectionChangedListener() {

					@Override
					public void onSelectionChanged() {
						// On every cursor move all four toggles are cleared and then set again
						// from the spans at the cursor, so they reflect the style of the text
						// there rather than earlier state.
						if (localDraft) {
							Spannable s = mEtContent.getText();
							styleStart = mEtContent.getSelectionStart();
							Object[] spans = s.getSpans(
									mEtContent.getSelectionStart(),
									mEtContent.getSelectionStart(),
									Object.class);
							mBoldButton.setChecked(false);
							mEmButton.setChecked(false);
							mUnderlineButton.setChecked(false);
							mStrikeButton.setChecked(false);
							for (Object span : spans) {
								if (span instanceof StyleSpan) {
									StyleSpan ss = (StyleSpan) span;
									if (ss.getStyle() == Typeface.BOLD)
										mBoldButton.setChecked(true);
									if (ss.getStyle() == Typeface.ITALIC)
										mEmButton.setChecked(true);
								}
								if (span instanceof WPUnderlineSpan)
									mUnderlineButton.setChecked(true);
								if (span instanceof StrikethroughSpan)
									mStrikeButton.setChecked(true);
								// A cursor landing on a URLSpan opens its edit dialog with the
								// span's range and text. This happens only after EDIT has finished
								// loading and while no dialog is open.
								if (isShowEdit && span instanceof URLSpan
										&& !isOpenUrlDialog) {
									final int tagStart = s.getSpanStart(span);
									final int tagEnd = s.getSpanEnd(span);
									String selectedText = "";
									if (tagEnd > tagStart) {
										selectedText = mEtContent.getText()
												.subSequence(tagStart, tagEnd)
												.toString();
									}
									showLinkDialog(((URLSpan) span).getURL(),
											selectedText, tagStart, tagEnd);
									isOpenUrlDialog = true;
								}
								if (isShowEdit && span instanceof ImageSpan
										&& !isOpenUrlDialog) {
									final int tagStart = s.getSpanStart(span);
									final int tagEnd = s.getSpanEnd(span);
									showImgDialog((ImageSpan) span, tagStart,
											tagEnd);
									isOpenUrlDialog = true;
								}

							}
						}
					}
				});
		mEtContent
				.setOnEditTextImeBackListener(new WPEditText.EditTextImeBackListener() {

					@Override
					public void onImeBack(WPEditText view, String text) {
						// IME back only leaves full-screen editing; the screen itself stays open.
						finishEditing();
						imeBackPressed = true;
					}

				});

		mEtContent.addTextChangedListener(new TextWatcher() {
			// Last cursor position at which styles were applied. It starts at -1 so the first
			// change always qualifies.
			private int lastPosition = -1;

			@Override
			public void afterTextChanged(Editable s) {
				try {
					int position = Selection.getSelectionStart(mEtContent
							.getText());

					// apply the active styles only once per cursor position
					if ((isBackspace == false || position == 1 || isFirstEdit)
							&& lastPosition != position && localDraft) {
						// The selection start is -1 when the text has no selection; it is clamped
						// to 0.
						if (position < 0) {
							position = 0;
						}
						lastPosition = position;

						if (position > 0 || isFirstEdit) {
							// styleStart is pulled back when it lies past the cursor, for example
							// after a deletion: with styleStart 8 and position 5 it becomes 4, so
							// the new span covers the last character before the cursor.
							if (styleStart > position) {
								styleStart = position - 1;
							}
							// A bold span from styleStart to the cursor is added only when no bold
							// span touches that range. Because it is INCLUSIVE_INCLUSIVE, the span
							// then grows as more text is typed at its edges, so later keystrokes
							// need no new span.
							if (mBoldButton.isChecked()) {
								StyleSpan[] ss = s.getSpans(styleStart,
										position, StyleSpan.class);
								boolean exists = false;
								for (int i = 0; i < ss.length; i++) {
									if (ss[i].getStyle() == Typeface.BOLD) {
										exists = true;
									}
								}
								if (!exists) {
									s.setSpan(new StyleSpan(Typeface.BOLD),
											styleStart, position,
											Spannable.SPAN_INCLUSIVE_INCLUSIVE);
								}
							}
							if (mEmButton.isChecked()) {
								StyleSpan[] ss = s.getSpans(styleStart,
										position, StyleSpan.class);
								boolean exists = false;
								for (int i = 0; i < ss.length; i++) {
									if (ss[i].getStyle() == Typeface.ITALIC) {
										exists = true;
									}
								}
								if (!exists) {
									s.setSpan(new StyleSpan(Typeface.ITALIC),
											styleStart, position,
											Spannable.SPAN_INCLUSIVE_INCLUSIVE);
								}
							}
							if (mEmButton.isChecked()) {
								StyleSpan[] ss = s.getSpans(styleStart,
										position, StyleSpan.class);
								boolean exists = false;
								for (int i = 0; i < ss.length; i++) {
									if (ss[i].getStyle() == Typeface.ITALIC) {
										exists = true;
									}
								}
								if (!exists) {
									s.setSpan(new StyleSpan(Typeface.ITALIC),
											styleStart, position,
											Spannable.SPAN_INCLUSIVE_INCLUSIVE);
								}
							}
							// Any underline span in the range counts as existing, because the loop
							// only tests whether the array is non-empty; the strike block below
							// works the same way.
							if (mUnderlineButton.isChecked()) {
								WPUnderlineSpan[] ss1 = s.getSpans(styleStart,
										position, WPUnderlineSpan.class);
								boolean exists = false;
								for (int i = 0; i < ss1.length; i++) {
									exists = true;
								}
								if (!exists) {
									s.setSpan(new WPUnderlineSpan(),
											styleStart, position,
											Spannable.SPAN_INCLUSIVE_INCLUSIVE);
								}
							}

							if (mStrikeButton.isChecked()) {
								StrikethroughSpan[] ss1 = s.getSpans(
										styleStart, position,
										StrikethroughSpan.class);
								boolean exists = false;
								for (int i = 0; i < ss1.length; i++) {
									exists = true;
								}
								if (!exists) {
									s.setSpan(new StrikethroughSpan(),
											styleStart, position,
											Spannable.SPAN_INCLUSIVE_INCLUSIVE);
								}
							}
						}
						// Cleared after the first pass, so later edits at position 0 no longer add
						// styles.
						isFirstEdit = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				// Removing exactly one character (count 1, after 0 gives 1), or any change to
				// empty text, counts as a backspace. Typing one character (count 0, after 1 gives
				// -1) does not. afterTextChanged then skips styling unless the cursor is at 1 or
				// this is the first edit.
				if ((count - after) == 1 || s.length() == 0) {
					isBackspace = true;
				}else{
					isBackspace = false;
				}
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int after) {
			}
		});

		mBoldButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Each format button passes the HTML tag name that formatBtnClick switches on.
				formatBtnClick(mBoldButton, "strong");
			}
		});
		mLinkButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Saves the ordered selection into the fields that the dialog's confirm handler
				// reads later, once focus has moved to the dialog.
				selectionStart = mEtContent.getSelectionStart();
				styleStart = selectionStart;
				selectionEnd = mEtContent.getSelectionEnd();
				if (selectionStart > selectionEnd) {
					int temp = selectionEnd;
					selectionEnd = selectionStart;
					selectionStart = temp;
				}
				String selectedText = "";
				if (selectionEnd > selectionStart) {
					selectedText = mEtContent.getText()
							.subSequence(selectionStart, selectionEnd)
							.toString();
				}
				// A tagEnd of 0 tells the dialog there is no existing span, so it inserts at the
				// saved selection.
				showLinkDialog("", selectedText, 0, 0);
			}
		});
		mEmButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				formatBtnClick(mEmButton, "i");
			}
		});
		mUnderlineButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				formatBtnClick(mUnderlineButton, "u");
			}
		});
		mStrikeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				formatBtnClick(mStrikeButton, "strike");
			}
		});
	}

	/**
	 * Reverses the full-screen move made by the touch listener, in the opposite order. It does
	 * nothing when not in full-screen mode.
	 */
	protected void finishEditing() {
		if (isFullScreenEditing) {
			isFullScreenEditing = false;
			findViewById(R.id.top).setVisibility(View.VISIBLE);
			try {
				formatBar.setVisibility(View.GONE);
				contentEditorWrap.removeView(mEtContent);
				contentEditorWrap.setVisibility(View.GONE);
				smallEditorWrap.addView(mEtContent);
				smallEditorWrap.setVisibility(View.VISIBLE);
				titleArea.setVisibility(View.VISIBLE);
				contentArea.setVisibility(View.VISIBLE);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Selection saved by the link button for showLinkDialog and showImgDialog. formatBtnClick
	 * declares locals with the same names and leaves these alone.
	 */
	private int selectionStart;
	private int selectionEnd;

	// 切换选中文字或光标处的样式，tag是对应的html标签
	protected void formatBtnClick(ToggleButton toggleButton, String tag) {

		// get selection position
		try {
			Spannable s = mEtContent.getText();
			int selectionStart = mEtContent.getSelectionStart();
			styleStart = selectionStart;
			int selectionEnd = mEtContent.getSelectionEnd();
			if (selectionStart > selectionEnd) {
				int temp = selectionEnd;
				selectionEnd = selectionStart;
				selectionStart = temp;
			}
			if (localDraft) {
				// With text selected, the tag's style is toggled over the selection. Every span of
				// that style overlapping it is removed whole, and only when none was found is a
				// new span set over exactly the selection. The button is then unchecked, because
				// the style went to the selection and not to future typing.
				if (selectionEnd > selectionStart) {// 有选择文字
					Spannable spannable = mEtContent.getText();
					if (tag.equals("strong")) {
						StyleSpan[] ss = spannable.getSpans(selectionStart,
								selectionEnd, StyleSpan.class);
						boolean exists = false;
						for (int i = 0; i < ss.length; i++) {
							int style = ss[i].getStyle();
							if (style == Typeface.BOLD) {
								spannable.removeSpan(ss[i]);
								exists = true;
							}
						}
						if (!exists) {
							spannable.setSpan(new StyleSpan(Typeface.BOLD),
									selectionStart, selectionEnd,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						toggleButton.setChecked(false);
						return;
					}
					if (tag.equals("i")) {
						StyleSpan[] ss = spannable.getSpans(selectionStart,
								selectionEnd, StyleSpan.class);
						boolean exists = false;
						for (int i = 0; i < ss.length; i++) {
							int style = ss[i].getStyle();
							if (style == Typeface.ITALIC) {
								spannable.removeSpan(ss[i]);
								exists = true;
							}
						}
						if (!exists) {
							spannable.setSpan(new StyleSpan(Typeface.ITALIC),
									selectionStart, selectionEnd,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						toggleButton.setChecked(false);
						return;
					}
					if (tag.equals("u")) {
						WPUnderlineSpan[] ss = spannable.getSpans(
								selectionStart, selectionEnd,
								WPUnderlineSpan.class);
						boolean exists = false;
						for (int i = 0; i < ss.length; i++) {
							spannable.removeSpan(ss[i]);
							exists = true;
						}
						if (!exists) {
							spannable.setSpan(new WPUnderlineSpan(),
									selectionStart, selectionEnd,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						toggleButton.setChecked(false);
						return;
					}
					if (tag.equals("strike")) {
						StrikethroughSpan[] ss = spannable.getSpans(
								selectionStart, selectionEnd,
								StrikethroughSpan.class);
						boolean exists = false;
						for (int i = 0; i < ss.length; i++) {
							spannable.removeSpan(ss[i]);
							exists = true;
						}
						if (!exists) {
							spannable.setSpan(new StrikethroughSpan(),
									selectionStart, selectionEnd,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						toggleButton.setChecked(false);
						return;
					}

					if (tag.equals("blockquote")) {
						QuoteSpan[] ss = spannable.getSpans(selectionStart,
								selectionEnd, QuoteSpan.class);
						boolean exists = false;
						for (int i = 0; i < ss.length; i++) {
							spannable.removeSpan(ss[i]);
							exists = true;
						}
						if (!exists) {
							spannable.setSpan(new QuoteSpan(), selectionStart,
									selectionEnd,
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						toggleButton.setChecked(false);
						return;
					}

				} else {
					// With no selection, checking a button only leaves it checked, and
					// afterTextChanged styles the next typed text. Unchecking re-creates the spans
					// that touch the cursor as EXCLUSIVE_EXCLUSIVE, so they stop growing: a bold
					// span over 0..5 with the cursor at 5 is found by getSpans(4, 5) and becomes
					// an exclusive span over 0..5.
					if (toggleButton.isChecked() == false) {
						if (tag.equals("strong") || tag.equals("i")) {
							StyleSpan[] ss = s.getSpans(styleStart - 1,
									styleStart, StyleSpan.class);
							for (int i = 0; i < ss.length; i++) {
								int spanstart = s.getSpanStart(ss[i]);
								int stylespanEnd = s.getSpanEnd(ss[i]);

								if ((ss[i].getStyle() == Typeface.BOLD)
										&& tag.equals("strong")) {
									int tagStart = s.getSpanStart(ss[i]);
									int tagEnd = s.getSpanEnd(ss[i]);
									s.removeSpan(ss[i]);
									s.setSpan(new StyleSpan(Typeface.BOLD),
											tagStart, tagEnd,
											Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								}

								if ((ss[i].getStyle() == Typeface.ITALIC)
										&& tag.equals("i")) {
									int tagStart = s.getSpanStart(ss[i]);
									int tagEnd = s.getSpanEnd(ss[i]);
									s.removeSpan(ss[i]);
									s.setSpan(new StyleSpan(Typeface.ITALIC),
											tagStart, tagEnd,
											Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								}
							}
						} else if (tag.equals("u")) {
							WPUnderlineSpan[] us = s.getSpans(styleStart - 1,
									styleStart, WPUnderlineSpan.class);
							for (int i = 0; i < us.length; i++) {
								int tagStart = s.getSpanStart(us[i]);
								int tagEnd = s.getSpanEnd(us[i]);
								s.removeSpan(us[i]);
								s.setSpan(new WPUnderlineSpan(), tagStart,
										tagEnd,
										Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							}

						} else if (tag.equals("strike")) {
							StrikethroughSpan[] ss = s.getSpans(styleStart - 1,
									styleStart, StrikethroughSpan.class);
							for (int i = 0; i < ss.length; i++) {
								int tagStart = s.getSpanStart(ss[i]);
								int tagEnd = s.getSpanEnd(ss[i]);
								s.removeSpan(ss[i]);
								s.setSpan(new StrikethroughSpan(), tagStart,
										tagEnd,
										Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							}
						} else if (tag.equals("blockquote")) {
							QuoteSpan[] ss = s.getSpans(styleStart - 1,
									styleStart, QuoteSpan.class);
							for (int i = 0; i < ss.length; i++) {
								int tagStart = s.getSpanStart(ss[i]);
								int tagEnd = s.getSpanEnd(ss[i]);
								s.removeSpan(ss[i]);
								s.setSpan(new QuoteSpan(), tagStart, tagEnd,
										Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							}
						}
					}
				}
			} else {
				// Raw mode types tags as text. With a selection, the start tag goes in first, so
				// the end offset shifts by its length. Example for "strong" on 2..6: "<strong>" (8
				// characters) goes in at 2, "</strong>" goes in at 14, and the cursor lands at
				// 6+8+9=23.
				String startTag = "<" + tag + ">";
				String endTag = "</" + tag + ">";
				Editable content = mEtContent.getText();
				if (selectionEnd > selectionStart) {
					content.insert(selectionStart, startTag);
					content.insert(selectionEnd + startTag.length(), endTag);
					toggleButton.setChecked(false);
					mEtContent.setSelection(selectionEnd + startTag.length()
							+ endTag.length());
				} else {
					// Without a selection, a checked button opens the tag at the cursor and an
					// unchecked one closes it there.
					if (toggleButton.isChecked()) {
						content.insert(selectionStart, startTag);
						mEtContent.setSelection(selectionEnd + startTag.length());
					} else if (toggleButton.isChecked() == false) {
						content.insert(selectionEnd, endTag);
						mEtContent.setSelection(selectionEnd + endTag.length());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled result from a child activity also ends this screen as cancelled, except
		// while in full-screen editing.
		if (resultCode == RESULT_CANCELED && !isFullScreenEditing) {
			Intent intent = new Intent();
			setResult(RESULT_CANCELED, intent);
			finish();
		}
	}

	/**
	 * Reads the launching intent. A flag of 0 means a new note in the given category. Any other
	 * flag opens an existing note whose id, title, content and creation time are taken from
	 * extras.
	 */
	public void getInitData() {
		Intent intent = getIntent();
		int flag = intent.getIntExtra("flag", 0); // default 0
		sortId = intent.getStringExtra("sortID");
		sortName = intent.getStringExtra("sortName");
		fromType = intent.getBooleanExtra("fromTpye", false);
		if (flag == 0) {
			mMode = MODE.NEW;
		} else {
			mMode = MODE.VIEW;
			String id = intent.getStringExtra("id");
			String title = intent.getStringExtra("title");
			String content = intent.getStringExtra("content");
			String createTime = intent.getStringExtra("createTime");

			mInfo = new NotepadInfo();
			mInfo.setId(id);
			mInfo.setTitle(title);
			mInfo.setContent(content);
			mInfo.setCreateTime(createTime);
		}
	}

	// TabHost
	@Override
	public void changeTab(int paramInt) {

	}

	/**
	 * Closes expired pooled connections before running the request. On an IOException the request
	 * is aborted, which releases its connection, and the exception is rethrown to the caller.
	 */
	public HttpResponse executeHttpRequest(DefaultHttpClient httpClient,
			HttpRequestBase httpRequest) throws IOException {
		try {
			httpClient.getConnectionManager().closeExpiredConnections();
			return httpClient.execute(httpRequest);
		} catch (IOException e) {
			httpRequest.abort();
			throw e;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed. In full-screen editing it only leaves full-screen.
		// Otherwise EDIT and NEW ask for confirmation, and VIEW finishes with RESULT_CANCELED.
		// Other keys go to the superclass.
		boolean result = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!isFullScreenEditing) {
				if (mMode == MODE.EDIT || mMode == MODE.NEW) {
					showCancelDialog();
				} else {
					Intent mIntent = new Intent();
					setResult(RESULT_CANCELED, mIntent);
					finish();
				}
			} else {
				finishEditing();
				imeBackPressed = true;
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void handleTitleEvent(View v, int leftOrRight) {
		// leftOrRight is 0 for the back button, 1 for the right button that starts editing or
		// saves, and 2 for the title tap that opens the category popup.
		if (leftOrRight == 0) {// 左侧返回按钮
			if (!isFullScreenEditing) {
				if (mMode == MODE.EDIT) {
					showCancelDialog();
				} else if (mMode == MODE.NEW) {
					showCancelDialog();
				} else {
					Intent mIntent = new Intent();
					setResult(RESULT_CANCELED, mIntent);
					finish();
				}
			} else {
				finishEditing();
				imeBackPressed = true;
			}
		} else if (leftOrRight == 1) {// 右侧按钮
			switch (mMode) {
			case VIEW:
				// Editing is allowed only once the server returned the note, not when only the
				// local fallback copy is shown.
				if (isLoadComplete) {
					mMode = MODE.EDIT;
					changeMode();
				} else {
					showToast("无法编辑");
				}
				break;

			case EDIT:
				if (isSaveTime == false) {
					String title = mEtTitle.getText().toString().trim();
					Editable editable = mEtContent.getText();
					// SuggestionSpan exists only from API 14. Spell-check suggestion spans are
					// matched by class name and removed before the text is converted to HTML.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						CharacterStyle[] style = editable.getSpans(0,
								editable.length(), CharacterStyle.class);
						for (int i = 0; i < style.length; i++) {
							if (style[i].getClass().getName()
									.equals("android.text.style.SuggestionSpan")) {
								editable.removeSpan(style[i]);
							}
						}
					}
					// The spans become HTML and entities are unescaped. Then doubled p and br tags
					// are collapsed, and a closing tag followed by the same opening tag is
					// removed, so "<strong>ab</strong><strong>c</strong>" becomes
					// "<strong>abc</strong>".
					String content = EscapeUtils
							.unescapeHtml(WPHtml.toHtml(editable))
							.replace("<p><p>", "<p>").replace("</p></p>", "</p>")
							.replace("<br><br>", "<br>")
							.replace("</strong><strong>", "")
							.replace("</em><em>", "").replace("</u><u>", "")
							.replace("</strike><strike>", "")
							.replace("</blockquote><blockquote>", "");
					// Empty content stops the save with a toast, and an empty title is replaced by
					// the default title string.
					if (StringUtil.isEmpty(content)) {
						showToast(R.string.notepad_content_check);
						return;
					} else {
						if (StringUtil.isEmpty(title)) {
							title = getString(R.string.notepad_title);
						}
						// The edit task reads id, title and content in this order; the category
						// comes from the sortId field inside the task.
						String[] params = new String[] { mInfo.getId(), title,
								content };
						NotepadEditTask task = new NotepadEditTask();
						task.execute(params);
					}
				}
				break;
			case NEW:
				if (isSaveTime == false) {
					String title = mEtTitle.getText().toString().trim();
					Editable editable = mEtContent.getText();
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						CharacterStyle[] style = editable.getSpans(0,
								editable.length(), CharacterStyle.class);
						for (int i = 0; i < style.length; i++) {
							if (style[i].getClass().getName()
									.equals("android.text.style.SuggestionSpan")) {
								editable.removeSpan(style[i]);
							}
						}
					}
					String content = EscapeUtils
							.unescapeHtml(WPHtml.toHtml(editable))
							.replace("<p><p>", "<p>").replace("</p></p>", "</p>")
							.replace("<br><br>", "<br>")
							.replace("</strong><strong>", "")
							.replace("</em><em>", "").replace("</u><u>", "")
							.replace("</strike><strike>", "")
							.replace("</blockquote><blockquote>", "");

					if (StringUtil.isEmpty(content)) {
						showToast(R.string.notepad_content_check);
						return;
					} else {
						if (StringUtil.isEmpty(title)) {
							title = getString(R.string.notepad_title);
						}
						// The add task reads title, content and category by these indices.
						String[] params = new String[] { title, content, sortId };
						NotepadAddTask task = new NotepadAddTask();
						task.execute(params);
					}
				}
				break;
			default:
				break;
			}
		} else if (leftOrRight == 2) {// 标题分类选择
			// Only NEW mode shows the popup. Its view is inflated once, and the adapter is
			// refilled from typeArrayList on every opening.
			if (mMode == MODE.NEW) {
				if (initFlag == false) {
					initPopupWindow();
				}
				refreshNotepadTypeDatas();
				popupWindowShowing(mContext, toplayout);
			}
		}
	}

	// 刷新适配器数据
	private void refreshNotepadTypeDatas() {
		// Clears and refills the adapter from typeArrayList, which includes the trailing blank row
		// for a new category.
		if (optionsAdapter != null && optionsAdapter.getCount() > 0) {
			optionsAdapter.clear();
		}
		optionsAdapter.addAll(typeArrayList);
		optionsAdapter.notifyDataSetChanged();
	}

	private void getNotepadTypeDatas() {
		// Reloads categories from local storage and appends a blank entry, which the popup treats
		// as the new-category row. Runs in onCreate and again after NotepadTypeListTask saves a
		// fresh list.
		typeArrayList = InfoHelper.getAllNotepadTypeName(mContext);
		NotepadType temp = new NotepadType();// 最后增加的加入分类项
		typeArrayList.add(temp);
	}

	// 初始化弹出窗口
	private void initPopupWindow() {
		// 获取自定义布局文件login_options.xml的视图
		vPopupWindow = getLayoutInflater().inflate(R.layout.login_options, null);

		// Binds the shared adapter to the popup's list; initFlag records that this was done.
		listView = (ListView) vPopupWindow.findViewById(R.id.list);
		listView.setDividerHeight(0);
		listView.setAdapter(optionsAdapter);
		initFlag = true;
	}

	// pop弹出方法
	@SuppressWarnings("deprecation")
	public void popupWindowShowing(Context context, View parent) {

		// The PopupWindow is created once, focusable and half the screen wide; the item listener
		// is set again on every call. It drops below parent, centred horizontally: a parent 720
		// pixels wide and a popup 360 wide give an offset of 180.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int screenWidth = wm.getDefaultDisplay().getWidth();
		if(mConnectPop == null){
			mConnectPop = new PopupWindow(vPopupWindow, screenWidth / 2,
					LinearLayout.LayoutParams.WRAP_CONTENT, true);
		}
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// The position is checked against typeArrayList, the list the adapter was filled
				// from.
				if (typeArrayList == null
						|| position >= typeArrayList.size()) {
					return;
				}
				int count = typeArrayList.size();
				// The last row is the blank entry from getNotepadTypeDatas and opens a name
				// dialog. Any other row sets sortName and sortId, which the save uses.
				if (position + 1 == count) {// 新建分类
					mConnectPop.dismiss();
					final EditText etName = new EditText(mContext);
					etName.addTextChangedListener(new EditTextWatcherListener(etName));
					Dialog dg = new AlertDialog.Builder(mContext)
							.setTitle(
									mContext.getString(R.string.notepad_newtype_tip))
							.setIcon(android.R.drawable.ic_dialog_info)
							.setView(etName)
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											String filename = etName.getText()
													.toString().trim();
											addNotepadType(filename);
										}
									}).setNegativeButton("取消", null).create();
					dg.show();
				} else {
					sortName = typeArrayList.get(position).getSortName();
					sortId = typeArrayList.get(position).getSortID();
					setTitleBar(sortName);
					mConnectPop.dismiss();
				}

			}
		});

		if (!mConnectPop.isShowing()) {
			mConnectPop.setOutsideTouchable(true);
			// A background drawable is set so that touches outside can dismiss the popup;
			// PopupWindow ignores outside touches without a background.
			mConnectPop.setBackgroundDrawable(new BitmapDrawable());
			mConnectPop.showAsDropDown(parent, Math.abs(parent.getWidth()
					- mConnectPop.getWidth()) / 2, 0);

		}
	}

	// 添加分类
	private void addNotepadType(String filename) {
		// Strips a fixed set of characters from the name. $ and ^ go through replace because as
		// replaceAll patterns they would be read as regex anchors. For example "a/b?" becomes
		// "ab".
		String s = filename.replaceAll("&", "");
		s = s.replaceAll("#", "");
		s = s.replaceAll("%", "");
		s = s.replaceAll("!", "");
		s = s.replaceAll("@", "");
		s = s.replace("$", "");
		s = s.replace("^", "");
		s = s.replace("<", "");
		s = s.replace(">", "");
		s = s.replace("|", "");
		s = s.replace("/", "");
		s = s.replace("\\", "");
		s = s.replace("*", "");						
		s = s.replace("?", "");
		// The cleaned name is uploaded only if it passes the length check with bounds 1 and 40;
		// otherwise a toast explains the rule.
		if (StringUtil.checkLength(s, 1, 40)) {
			AddNotepadTypeTask addFolderTask = new AddNotepadTypeTask();
			addFolderTask.execute(s);
		} else {
			showToast(R.string.createFolder_check);
		}
	}
	
	/**
	 * Uploads a new category behind the shared progress dialog. A redirect sends the user to
	 * login. Result code "1" counts as success and starts NotepadTypeListTask to refresh the local
	 * list, and code "10" also leads to login.
	 */
	private class AddNotepadTypeTask extends
			AsyncTask<String, Integer, ReturnMessage> {

		private String sortName;
		private Exception mTaskException = null;
		private RedirectsException redirectsException = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog.setMessage(getString(R.string.file_rename_logining));
			mProgressDialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog cancels this task.
					AddNotepadTypeTask.this.cancel(true);
				}
			});
			mProgressDialog.show();
		}

		@Override
		protected ReturnMessage doInBackground(String... params) {
			sortName = params[0];
			App app = (App) mContext.getApplicationContext();
			QuareManager qm = app.getQuareManager();
			try {
				// Runs off the main thread. Exceptions are kept in fields and are acted on in
				// onPostExecute on the main thread.
				return qm.addNotepadType(sortName);
			} catch (RedirectsException e) {
				redirectsException = e;
			} catch (Exception e) {
				mTaskException = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(ReturnMessage msg) {
			mProgressDialog.dismiss();
			if (redirectsException != null) {
				showLongToast(getString(R.string.network_error));
				Intent intent = new Intent();
				intent.setClass(mContext, LoginActivity.class);
				startActivity(intent);
				finish();
			} else if (mTaskException != null) {
				showToast("添加分类失败");
				mProgressDialog.dismiss();
			} else {
				if (msg.getCode().equals("1")) {
					NotepadTypeListTask task = new NotepadTypeListTask();
					task.execute();
					showToast("添加分类成功！");
				} else {
					showToast(msg.getMessage());
				}
				showToast(msg.getMessage());
				if ((msg != null) && msg.getCode().equals("10")) {
					Intent intent = new Intent();
					intent.setClass(mContext, LoginActivity.class);
					startActivity(intent);
					finish();
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}

	/**
	 * Saves edits to the server, with params id, title, content. On code "1" the note is written
	 * locally with a summary from StringUtil.htmlToText and the current time, and the activity
	 * finishes with RESULT_OK.
	 */
	private class NotepadEditTask extends
			AsyncTask<String, Integer, ReturnMessage> {

		private Exception mTaskException = null;
		private RedirectsException redirectsException = null;
		private String id;
		private String title;
		private String content;

		protected void onPreExecute() {
			super.onPreExecute();
			// Set here and cleared in onPostExecute, blocking repeated saves while the upload
			// runs.
			isSaveTime = true;
			mProgressDialog
					.setMessage(getString(R.string.notepad_edit_logining));
			mProgressDialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					NotepadEditTask.this.cancel(true);
				}
			});
			mProgressDialog.show();
		}

		protected ReturnMessage doInBackground(String... params) {
			App app = (App) mContext.getApplicationContext();
			QuareManager qm = app.getQuareManager();
			try {
				id = params[0];
				title = params[1];
				content = params[2];
				// The category is read from the activity's sortId field, not from params.
				return qm.notepadEdit(params[0], params[1], params[2],
						sortId);
			} catch (RedirectsException e) {
				redirectsException = e;
			} catch (Exception e) {
				mTaskException = e;
			}
			return null;
		}

		protected void onPostExecute(ReturnMessage msg) {
			isSaveTime = false;
			if(mContext != null){
				mProgressDialog.dismiss();
				if (redirectsException != null) {
					showLongToast(getString(R.string.notepad_add_logining));
					Intent intent = new Intent();
					intent.setClass(mContext, LoginActivity.class);
					startActivity(intent);
					finish();
				} else if (mTaskException != null) {
					showToast("记事保存失败");
				} else {
					if (msg.getCode().equals("1")) {
						NotepadInfo info = new NotepadInfo();
						info.setId(id);
						info.setTitle(title);
						info.setContent(content);
						info.setSummary(StringUtil.htmlToText(info.getContent(), 50));
						info.setUpdateTime(StringUtil.getCurrentTime());
						info.setSortID(sortId);
						InfoHelper.updateNotepadInfo(mContext, info);
						showToast(getString(R.string.notepad_edit_sucess));
						Intent mIntent = new Intent();
						setResult(RESULT_OK, mIntent);
						finish();
					} else {
						showToast("记事保存失败");
					}
				}
			}
		}

		protected void onCancelled() {
			super.onCancelled();
		}
	}
	
	/**
	 * Creates the note on the server from title, content and category. On code "1" the reply's
	 * message holds the new note's id, which becomes the local record's id.
	 */
	private class NotepadAddTask extends
	AsyncTask<String, Integer, ReturnMessage> {

		private Exception mTaskException = null;
		private RedirectsException redirectsException = null;
		private String title;
		private String content;
		private String sortID;

		protected void onPreExecute() {
			super.onPreExecute();
			isSaveTime = true;
			mProgressDialog.setMessage(getString(R.string.notepad_add_logining));
			mProgressDialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					NotepadAddTask.this.cancel(true);
				}
			});
			mProgressDialog.show();
		}

		protected ReturnMessage doInBackground(String... params) {
			App app = (App) mContext.getApplicationContext();
			QuareManager qm = app.getQuareManager();
			try {
				title = params[0];
				content = params[1];
				sortID = params[2];
				return qm.notepadAdd(params[0], params[1], params[2]);
			} catch (RedirectsException e) {
				redirectsException = e;
			} catch (Exception e) {
				mTaskException = e;
			}
			return null;
		}

		protected void onPostExecute(ReturnMessage msg) {
			isSaveTime = false;
			if(mContext != null){
				mProgressDialog.dismiss();
				if (redirectsException != null) {
					showLongToast(getString(R.string.notepad_add_logining));
					Intent intent = new Intent();
					intent.setClass(mContext, LoginActivity.class);
					startActivity(intent);
					finish();
				} else if (mTaskException != null) {
					showToast("记事保存失败");
				} else {
					if (msg.getCode().equals("1")) {
						NotepadInfo info = new NotepadInfo();
						info.setId(msg.getMessage());
						info.setTitle(title);
						info.setContent(content);
						info.setSortID(sortID);
						info.setSummary(StringUtil.htmlToText(info.getContent(), 50));
						info.setCreateTime(StringUtil.getCurrentTime());
						info.setUpdateTime(StringUtil.getCurrentTime());
						InfoHelper.addNotepadInfo(mContext, info);
						showToast(getString(R.string.notepad_add_sucess));
						// With fromType set, the note list for the chosen category is opened.
						// Otherwise the category goes back to the caller as the result. This
						// activity finishes either way.
						if (fromType) {
							Intent intent = new Intent();
							intent.putExtra("sortID", sortId);
							intent.putExtra("sortName", sortName);
							intent.setClass(NotepadViewActivity.this,
									NotepadListActivity.class);
							startActivityForResult(intent, 1);
	
						} else {
							Intent mIntent = new Intent();
							mIntent.putExtra("sortID", sortId);
							mIntent.putExtra("sortName", sortName);
							setResult(RESULT_OK, mIntent);
						}
						finish();
						
					} else {
						showToast("记事保存失败");
					}
				}
			}//mContext不为空
		}

		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * Fetches the full note for the id, showing the loading layout and hiding the editor and
	 * WebView meanwhile. On a failure other than a redirect it falls back to the local copy from
	 * InfoHelper, with a toast unless the host was unreachable. Only a server result sets
	 * isLoadComplete and is written back locally with the current category.
	 */
	private class NotepadViewTask extends
			AsyncTask<String, Integer, NotepadInfo> {
		private Exception mTaskException = null;
		private RedirectsException redirectsException = null;
		private String notepadId;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isLoadComplete = false;
			mEtContent.setVisibility(View.GONE);
			findViewById(R.id.layout_loading).setVisibility(View.VISIBLE);
			mWebView.setVisibility(View.GONE);
		}

		@Override
		protected NotepadInfo doInBackground(String... parm) {
			App app = (App) mContext.getApplicationContext();
			QuareManager qm = app.getQuareManager();
			try {
				notepadId = parm[0];
				return qm.getNotepadContent(notepadId);
			} catch (RedirectsException e) {
				redirectsException = e;
			} catch (Exception e) {
				mTaskException = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(NotepadInfo info) {
			if(mContext != null){
				if ((mContext != null) && !isCancelled()) {
					if (redirectsException != null) {
						showLongToast(getString(R.string.network_error));
						Intent intent = new Intent();
						intent.setClass(mContext, LoginActivity.class);
						startActivity(intent);
						finish();
					} else {
						if (mTaskException != null) {
							if (!(mTaskException instanceof HttpHostConnectException)) {
								showToast("取得记事内容失败");
							}
							info = InfoHelper.getNotepadInfo(mContext,
									notepadId);
						}else if(info !=null){
							isLoadComplete = true;
							info.setSortID(sortId);
							InfoHelper.updateNotepadInfo(mContext, info);
						}
						
						if(info != null){
							// Only a non-null note replaces mInfo and is rendered; otherwise the
							// loading layout stays visible.
							mInfo = info;
							findViewById(R.id.layout_loading).setVisibility(View.GONE);
							mWebView.setVisibility(View.VISIBLE);
							mWebView.getSettings().setLayoutAlgorithm(
									LayoutAlgorithm.SINGLE_COLUMN);
							if (mInfo.getContent() != null) {
								String html = htmlhead + mInfo.getContent() + htmlEnd;
								mWebView.loadDataWithBaseURL(null, html, mimeType, encoding,
										null);
							}
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	
	/**
	 * Downloads the category list after a category was added, stores it locally and rebuilds
	 * typeArrayList. Exceptions from storing or rebuilding are swallowed.
	 */
	private class NotepadTypeListTask extends
	AsyncTask<String, Integer, Group<NotepadType>> {

		private Exception mTaskException = null;
		private RedirectsException redirectsException = null;

		@Override
		protected Group<NotepadType> doInBackground(String... arg0) {
			App app = (App) mContext.getApplicationContext();
			QuareManager qm = app.getQuareManager();
			try {
				return qm.getNotepadTypelist();
			} catch (RedirectsException e) {
				redirectsException = e;
			} catch (Exception e) {
				mTaskException = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Group<NotepadType> notepadlist) {
			if (mContext != null && !isCancelled()) {
				if (redirectsException != null) {
					showLongToast(getString(R.string.network_error));
					Intent intent = new Intent();
					intent.setClass(mContext, LoginActivity.class);
					startActivity(intent);
					finish();
				} else {
					if (mTaskException != null) {
						showToast("取得记事列表失败");
					}
					try {
						InfoHelper.saveAllNotepadTypeInfo(mContext, notepadlist);
						getNotepadTypeDatas();
					} catch (Exception e) {
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * Used with loadDataWithBaseURL in both VIEW rendering paths; the charset matches the meta tag
	 * in htmlhead.
	 */
	static final String mimeType = "text/html";
	static final String encoding = "utf-8";
	/**
	 * Opening half of the page wrapped around note HTML, with a utf-8 charset and a viewport sized
	 * to the device; htmlEnd closes it.
	 */
	private static String htmlhead = "<!DOCTYPE html><html><head><meta charset=\'utf-8\'><meta http-equiv=\'X-UA-Compatible\' content=\'IE=edge,chrome=1\'><meta name=\'viewport\' content=\'width=device-width\'></head><body>";
	private static String htmlEnd = "</body></html>";

	@Override
	public void onEnd(SpeechError arg0) {
	}

	@Override
	public void onResults(ArrayList<RecognizerResult> result, boolean isLast) {
		// Joins the text of every recognition result, appends it at the end of the editor whatever
		// the cursor position, and moves the cursor to the end.
		StringBuilder builder = new StringBuilder();
		for (RecognizerResult recognizerResult : result) {
			builder.append(recognizerResult.text);
		}
		mEtContent.append(builder);
		mEtContent.setSelection(mEtContent.length());
	}
}
