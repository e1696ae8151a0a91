/*
 * Runs the settings screen, which keeps three choices in the default SharedPreferences: two-page
 * spread ("is_spread"), rich display ("is_rich") and SD card storage ("is_sd_card"). onCreate
 * reads the incoming search word and writes first-run defaults. onStart and onResume each rebuild
 * the layout through initConfig, and onResume then loads the stored values into the widgets and
 * turns SD storage off if no card is mounted. Every checkbox and radio button has a text label
 * whose click changes the widget and writes the preference itself. The "CalledClass" intent extra
 * decides where the footer's home button leads, and rotation resizes the footer through setFooter.
 */
package com.raldebex.ebookviewer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldebex.ebookviewer.R;
import com.raldebex.ebookviewer.activity.bookshelf.BookShelfActivity;

public class ConfigActivity extends Activity {

    public static final String CLASS_NAME = "ConfigActivity";
    /**
     * Read from the "CalledClass" extra at the end of each initConfig; null when the extra is
     * absent, in which case the home button opens the bookshelf.
     */
    private String mCalledClassName;

    private static final boolean NONE_ALEART_FLGA = true;

    private static Handler mHandler = new Handler();

    // 画面表示項目定義
    private CheckBox chkSpread;
    private CheckBox chkRich;
    /**
     * Set in initSharedPreferences and again in initConfig, both times to the default preferences,
     * so it is non-null before any listener or onResume uses it.
     */
    private SharedPreferences mSp;
    private RadioGroup radioGroup = null;

    // 検索ワード
    private String mSearchWord = "";

    // Intent
    private Intent intent = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field so onNewIntent can replace it, which lets the next initConfig read
        // "CalledClass" from the newest intent.
        this.intent = this.getIntent();
        // A missing extra becomes "" so later putExtra calls never forward null as the search
        // word.
        mSearchWord = intent.getStringExtra("searchWord");
        if(mSearchWord == null)
            mSearchWord = "";

        // Seeds defaults before onResume reads them; onResume falls back to false for "is_spread",
        // but after this call the key exists, so a first run shows spread checked.
        initSharedPreferences();
        
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        // Builds the screen here; onResume builds it again and only then copies the stored values
        // into the widgets.
        initConfig();
    }

    // 設定画面の初期化
    public void initConfig() {

        // Inflating a new layout replaces every view, so each field below and every listener must
        // be looked up and attached again on each call.
        setContentView(R.layout.config);
        
        // 設定ボタンを選択状態で表示
        ((ImageView) findViewById(R.id.config_selected)).setVisibility(View.VISIBLE);

        ((ImageView) findViewById(R.id.config)).setVisibility(View.INVISIBLE);

        // ヘルプ部分へのリンクを挿入
        ImageView helplink = (ImageView) findViewById(R.id.helplink);
        helplink.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ManualActivity.class);
                startActivity(intent);
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The margins are parsed from string resources as integer pixels; a resource that is not a
        // whole number throws NumberFormatException here.
        lp.setMargins(Integer.valueOf(getString(R.string.helplink_margin_left)), Integer
                .valueOf(getString(R.string.helplink_margin_top)), Integer
                .valueOf(getString(R.string.helplink_margin_right)), Integer
                .valueOf(getString(R.string.helplink_margin_bottom)));
        helplink.setLayoutParams(lp);

        mSp = PreferenceManager.getDefaultSharedPreferences(this);

        // 見開き表示
        chkSpread = (CheckBox) findViewById(R.id.chkSpread);
        // By the time onClick runs the checkbox has already toggled, so isChecked() is the new
        // state; commit() writes it synchronously.
        chkSpread.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox)v;
                boolean checked = checkBox.isChecked();
                mSp.edit().putBoolean("is_spread", checked).commit();
            }
        });

        TextView chkSpreadText = (TextView)findViewById(R.id.chkSpreadText);
        // setChecked does not fire the checkbox's OnClickListener, so the label writes the
        // preference itself, using the negated old state, which matches the new one.
        chkSpreadText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean checked = chkSpread.isChecked();
                chkSpread.setChecked(!checked);
                mSp.edit().putBoolean("is_spread", !checked).commit();
            }
        });

        chkRich = (CheckBox) findViewById(R.id.chkRich);
        chkRich.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox)v;
                boolean checked = checkBox.isChecked();
                mSp.edit().putBoolean("is_rich", checked).commit();
            }
        });

        // Same label pattern as the spread label, for the rich-display key.
        TextView chkRichText = (TextView)findViewById(R.id.chkRichText);
        chkRichText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean checked = chkRich.isChecked();
                chkRich.setChecked(!checked);
                mSp.edit().putBoolean("is_rich", !checked).commit();
            }
        });

        radioGroup = (RadioGroup) findViewById(R.id.radiogroup);

        // 保存先を選択(本体/SDカード)
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Fires for user taps and also for every check() call below and in onResume. Buttons
            // are told apart by their tag, and any tag other than "sd_card" counts as internal
            // storage.
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                RadioButton radioButton = (RadioButton) findViewById(checkedId);
                SharedPreferences.Editor ed = mSp.edit();

                // SDカードが指定された場合
                if (radioButton.getTag().equals("sd_card")) {

                    // SDカードが未装着の場合は無条件に本体へ切替
                    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        // check() re-enters this listener for the main-body button, which writes
                        // false and commits. This outer call then writes false again and shows the
                        // dialog, so the group and the preference both end on internal storage.
                        radioGroup.check(R.id.radiobutton_main_body);
                        ed.putBoolean("is_sd_card", false);
                        new AlertDialog.Builder(ConfigActivity.this)
                                .setMessage("端末にSDカードがマウントされていないため、本体の記憶領域にデータを格納します。")
                                .setPositiveButton("OK", null).show();
                    } else {
                        // SDカードを使用する
                        ed.putBoolean("is_sd_card", true);
                    }
                } else {
                    ed.putBoolean("is_sd_card", false);
                }
                // One commit covers whichever branch ran.
                ed.commit();
            }
        });

        TextView radioMainBodyText = (TextView) findViewById(R.id.radiobutton_main_body_text);
        radioMainBodyText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // RadioGroup.check skips its listener when the button is already checked, so the
                // preference is also written here directly.
                radioGroup.check(R.id.radiobutton_main_body);
                mSp.edit().putBoolean("is_sd_card", false).commit();
            }
        });

        TextView radioSdCardText = (TextView) findViewById(R.id.radiobutton_sd_card_text);
        radioSdCardText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Trace with no card mounted: check(sd) runs the listener, which switches back to
                // main body, writes false and shows the dialog; this line then writes false as
                // well, so the result stays internal storage.
                radioGroup.check(R.id.radiobutton_sd_card);
                mSp.edit().putBoolean("is_sd_card",
                        Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)).commit();
            }
        });

        // Wired after setContentView, because earlier calls attached listeners to views that have
        // since been replaced.
        setTranslationToBookShelfButtonClickEvent();
        setTranslationToLatestBookListButtonClickEvent();
        
        // The listeners read this field when clicked, not when attached, so setting it last still
        // reaches them.
        mCalledClassName = intent.getStringExtra("CalledClass");
    }

    /**
     * SharedPreferencesの初期化
     */
    private void initSharedPreferences() {

        mSp = PreferenceManager.getDefaultSharedPreferences(this);

        // Writes only missing keys, so existing choices survive; the defaults are rich off and
        // spread on.
        if (!mSp.contains("is_rich")) {
            mSp.edit().putBoolean("is_rich", false).commit();
        }

        if (!mSp.contains("is_spread")) {
            mSp.edit().putBoolean("is_spread", true).commit();
        }
    }

    /**
     * 選択したボタンに従いWEB検索をする
     */
    private void searchBooksOnWeb(String searchWord) {
        mSearchWord = searchWord;
        String url = null;
        url = getResources().getString(R.string.websearch_regist_url);
        // Opens the register screen with the web-search URL and title, forwards the search word,
        // and names this screen as the caller; it starts for a result with request code 0.
        Intent intent = new Intent(getApplicationContext(), BookRegisterTopActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", getResources().getString(
                R.string.websearch_regist_title));
        intent.putExtra("searchWord", searchWord);
        intent.putExtra("CalledClass", "ConfigActivity");

        startActivityForResult(intent, 0);
    }

    // 画面フッター部分のレイアウト設定
    private void setFooter(Configuration newConfig) {
        // Each footer size is a dp value from a string resource times scaledDensity, rounded by
        // adding 0.5 before truncation; for example 45 × 1.5 = 67.5, plus 0.5 gives 68.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0, 0);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);

        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        float scale = dm.scaledDensity;

        // Orientations other than portrait and landscape leave the footer as it is.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // フッター部分を
            // 縦向き表示用のイメージにセット
            lp.width = (int) ((Float.parseFloat(getResources().getString(
                    R.string.footer_home_width_port)) * scale) + 0.5f);

            lp.height = (int) ((Float.parseFloat(getResources().getString(
                    R.string.footer_item_height_port)) * scale) + 0.5f);

            ImageView iv = (ImageView) findViewById(R.id.home_selected);
            iv.setBackgroundResource(R.drawable.home_button_selected);

            ImageButton ib = (ImageButton) findViewById(R.id.home_button);
            ib.setBackgroundResource(R.xml.home);

            // The selected image and the button get the same params, so the highlight sits exactly
            // over the button it marks.
            iv.setLayoutParams(lp);
            ib.setLayoutParams(lp);

            // A fresh params object for each pair; reusing one would let the next width change
            // also resize the views already laid out.
            lp = new RelativeLayout.LayoutParams(0, 0);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            lp.width = (int) ((Float.parseFloat(getResources().getString(
                    R.string.footer_latest_width_port)) * scale) + 0.5f);
            lp.height = (int) ((Float.parseFloat(getResources().getString(
                    R.string.footer_item_height_port)) * scale) + 0.5f);

            iv = (ImageView) findViewById(R.id.latestbook_selected);
            iv.setBackgroundResource(R.drawable.latestbook_button_selected);

            ib = (ImageButton) findViewById(R.id.latestbook);
            ib.setBackgroundResource(R.xml.latestbook);

            iv.setLayoutParams(lp);
            ib.setLayoutParams(lp);

            lp = new RelativeLayout.LayoutParams(0, 0);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            lp.width = (int) ((Float.parseFloat(getResources().getString(
                    R.string.footer_config_width_port)) * scale) + 0.5f);
            lp.height = (int) ((Float.parseFloat(getResources().getString(
                    R.string.footer_item_height_port)) * scale) + 0.5f);

            // 設定ボタンのロゴをセット
            iv = (ImageView) findViewById(R.id.config_selected);
            iv.setBackgroundResource(R.drawable.config_button_selected);

            ib = (ImageButton) findViewById(R.id.config);
            ib.setBackgroundResource(R.xml.config);

            iv.setLayoutParams(lp);
            ib.setLayoutParams(lp);

        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // フッター部分を
            // 横向き表示用のイメージにセット
            lp.width = (int) ((Float.parseFloat(getResources().getString(
                    R.string.footer_home_width_land)) * scale) + 0.5f);
            lp.height = (int) ((Float.parseFloat(getResources().getString(
                    R.string.footer_item_height_land)) * scale) + 0.5f);

            // The landscape branch mirrors the portrait one, but uses the "_land" drawables,
            // selectors and sizes.
            ImageView iv = (ImageView) findViewById(R.id.home_selected);
            iv.setBackgroundResource(R.drawable.home_button_selected_land);

            ImageButton ib = (ImageButton) findViewById(R.id.home_button);
            ib.setBackgroundResource(R.xml.home_land);
            
            iv.setLayoutParams(lp);
            ib.setLayoutParams(lp);

            lp = new RelativeLayout.LayoutParams(0, 0);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            lp.width = (int) ((Float.parseFloat(getResources().getString(
                    R.string.footer_latest_width_land)) * scale) + 0.5f);
            lp.height = (int) ((Float.parseFloat(getResources().getString(
                    R.string.footer_item_height_land)) * scale) + 0.5f);

            iv = (ImageView) findViewById(R.id.latestbook_selected);
            iv.setBackgroundResource(R.drawable.latestbook_button_selected_land);

            ib = (ImageButton) findViewById(R.id.latestbook);
            ib.setBackgroundResource(R.xml.latestbook_land);

            iv.setLayoutParams(lp);
            ib.setLayoutParams(lp);

            lp = new RelativeLayout.LayoutParams(0, 0);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            lp.width = (int) ((Float.parseFloat(getResources().getString(
                    R.string.footer_config_width_land)) * scale) + 0.5f);
            lp.height = (int) ((Float.parseFloat(getResources().getString(
                    R.string.footer_item_height_land)) * scale) + 0.5f);

            // 設定ボタンのロゴをセット
            iv = (ImageView) findViewById(R.id.config_selected);
            iv.setBackgroundResource(R.drawable.config_button_selected_land);

            ib = (ImageButton) findViewById(R.id.config);
            ib.setBackgroundResource(R.xml.config_land);

            iv.setLayoutParams(lp);
            ib.setLayoutParams(lp);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // 設定画面の初期化
        initConfig();

        // ソフトキーボードを常に非表示にする
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // SDカード未装着チェック
        if (mSp.getBoolean("is_sd_card", false)) {
            // Preference says SD but no card is mounted: it is reset to internal storage and the
            // user is told, before the radio group is synced below.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                mSp.edit().putBoolean("is_sd_card", false).commit();
                new AlertDialog.Builder(this)
                        .setMessage("端末にSDカードがマウントされていないため、本体の記憶領域にデータを格納します。")
                        .setPositiveButton("OK", null).show();
            }
        }

        // 見開きチェックボックスON/OFF設定
        chkSpread.setChecked(mSp.getBoolean("is_spread", false));

        // リッチ設定チェックボックスON/OFF
        chkRich.setChecked(mSp.getBoolean("is_rich", false));

        // ラジオボタン(SD/本体)
        if (mSp.getBoolean("is_sd_card", false)) {
            // Fires the group listener; a card was mounted at the check above, so in this branch
            // the listener rewrites true without a dialog.
            radioGroup.check(R.id.radiobutton_sd_card);
        } else {
            radioGroup.check(R.id.radiobutton_main_body);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onResume runs after this, so initConfig picks up the new intent's "CalledClass"; the
        // search word is not read again.
        this.intent = intent;
    }

    // 画面の向きが変わった場合
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The footer is resized only here, when the activity handles a configuration change itself
        // rather than being recreated; until the first such change the sizes come from the layout.
        setFooter(newConfig);
    }

    /**
     * 本棚画面へ遷移するボタンを実装します。
     */
    private void setTranslationToBookShelfButtonClickEvent() {
        ImageView listButton = (ImageView) findViewById(R.id.home_button);
        listButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), BookShelfActivity.class);

                // Only the exact value "BookListActivity" routes to the book list; null or any
                // other value keeps the bookshelf target.
                if (mCalledClassName != null) {
                    if (mCalledClassName.equals("BookListActivity"))
                        intent.setClass(getApplicationContext(), BookListActivity.class);
                }
                startActivity(intent);
            }
        });
    }

    /**
     * 最新本一覧画面へ遷移するボタンを実装します。
     */
    private void setTranslationToLatestBookListButtonClickEvent() {
        ImageButton latestBookButton = (ImageButton) findViewById(R.id.latestbook);
        latestBookButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent(getApplicationContext(),
                        BookRegisterTopActivity.class);
                intent.putExtra("url", getResources().getString(R.string.idpass_regist_url));
                intent.putExtra("title", getResources().getString(R.string.idpass_regist_title));
                // Forwards the stored caller name unchanged, null included.
                intent.putExtra("CalledClass", mCalledClassName);

                startActivity(intent);
            }
        });
    }

    /**
     * カテゴリ別一覧画面へ遷移するボタンを実装します。
     */
    @SuppressWarnings("unused")
    private void setTranslationToCategoryBookListButtonClickEvent() {
        // Attaches to the same latestbook button as the latest-book handler, so calling this
        // replaces that click listener.
        ImageButton categoryBookButton = (ImageButton) findViewById(R.id.latestbook);
        categoryBookButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent(getApplicationContext(),
                        BookRegisterTopActivity.class);
                intent.putExtra("url", getResources().getString(R.string.category_regist_url));
                intent.putExtra("title", getResources().getString(R.string.category_regist_title));
                intent.putExtra("searchWord", mSearchWord);
                intent.putExtra("CalledClass", mCalledClassName);

                startActivity(intent);
                // Closes the settings screen after starting the category list, so Back does not
                // return here.
                finish();
            }
        });
    }

}
