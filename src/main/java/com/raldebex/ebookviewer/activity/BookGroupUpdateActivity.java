/*
 * Renames an existing book group. The group's id, name and sort number come as intent extras from
 * a row click in BookGroupListActivity, and the name fills the edit field. Save runs the same
 * checks as the register screen, except that it skips the duplicate scan when the text still
 * equals the original name. On success it sends a BookGroup with the original id and sort number
 * and the new name to updateBookGroup, and the dialog's OK returns to the list. Cancel and Back
 * also start the list and finish this activity.
 */
package com.raldebex.ebookviewer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldebex.ebookviewer.R;
import com.raldebex.ebookviewer.activity.bookshelf.BookShelfActivity;
import com.raldebex.ebookviewer.entity.BookGroup;
import com.raldebex.ebookviewer.model.BookGroupModel;

public class BookGroupUpdateActivity extends Activity {
	
	private static final String TAG = "BookGroupUpdate";
    private static final int MENU_REGISTRY = 1;
    private static final int MENU_HISTORY = 2;
    private static final int MENU_CONFIG = 3;
    
    private BookGroupModel mBookGroupModel;
	Button mUpdateButton = null;
	/**
	 * These three are filled from the intent in onCreate; the id and sort number are written back
	 * unchanged on save.
	 */
	int mUpdateBookGroupId;
	String mUpdateBookGroupName;
	int mUpdateBookGroupsortNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookgroup_update);
		
		mBookGroupModel = BookGroupModel.getInstance(this);

		final EditText bookGroupName = (EditText)findViewById(R.id.book_group_name_update_edit);
		
		Intent intent = getIntent();
		// If the extra is missing, both int values fall back to 0.
		mUpdateBookGroupId = intent.getIntExtra("UPDATE_BOOK_GROUP_ID", 0);
		mUpdateBookGroupName = intent.getStringExtra("UPDATE_BOOK_GROUP_NAME");
		mUpdateBookGroupsortNo = intent.getIntExtra("UPDATE_BOOK_GROUP_SORT_NO", 0);

		// The text field starts with the current name, so saving right away keeps the same name.
		bookGroupName.setText(mUpdateBookGroupName, TextView.BufferType.SPANNABLE);
		
		mUpdateButton = (Button)findViewById(R.id.book_group_update_button);
        mUpdateButton.setOnClickListener(new View.OnClickListener() {
			
            public void onClick(View arg0) {
            	
            	// The checks run in the same order as on the register screen: empty, then
            	// reserved, then duplicate.
            	if (bookGroupName.getText().toString().equals("") == true) {
            		showAlertDialog(0);
            	} else {
            		if (bookGroupName.getText().toString().equals("my本棚")) {
                		showAlertDialog(1);
                	} else {
                		// An unchanged name needs no duplicate check
                		if (bookGroupName.getText().toString().equals(mUpdateBookGroupName)) {
                		} else {
                            // This scan runs only when the text differs from the original name, so
                            // a match belongs to another group. For example, renaming "A" to "A"
                            // skips the scan, while renaming it to "B" when a group "B" exists
                            // shows message 1.
                            for (int i=0; i < mBookGroupModel.getBookGroups().size(); i++){
                            	if (bookGroupName.getText().toString().equals(mBookGroupModel.getBookGroups().get(i).getBookGroupName())) {
                            		showAlertDialog(1);
                            		return;
                            	}
                            }
                		}
                    	// A new object is built rather than editing the list entry; the id chooses
                    	// the group to update, and the sort number is carried over unchanged.
                    	BookGroup bookGroup = new BookGroup();
                    	bookGroup.setID(mUpdateBookGroupId);
                		bookGroup.setBookGroupName(bookGroupName.getText().toString());
                		bookGroup.setSortNo(mUpdateBookGroupsortNo);
                		mBookGroupModel.updateBookGroup(bookGroup);
            	        android.util.Log.d(TAG, "book_group is updated");
                    	// Unlike on the register screen, this dialog's OK button leads back to the
                    	// list.
                    	showUpdateDialog();
                	}
            	}
            }
		});
		
		ImageView cancel = (ImageView)findViewById(R.id.book_group_update_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			
            public void onClick(View arg0) {
            	
            	Intent intent = new Intent(getApplicationContext(), BookGroupListActivity.class);
            	startActivity(intent);
            	finish();

            }
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result = false;
		// Back is consumed by returning true, after starting the list and finishing, so the
		// default Back handling does not run as well.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			Intent intent = new Intent(getApplicationContext(), BookGroupListActivity.class);
			startActivity(intent);
			finish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(1, MENU_REGISTRY, 0, R.string.registry).setIcon(R.drawable.menu_registry);
        menu.add(1, MENU_HISTORY, 0, R.string.history).setIcon(R.drawable.menu_history);
        menu.add(1, MENU_CONFIG, 0, R.string.config).setIcon(R.drawable.menu_config);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_REGISTRY) {
        	
			Intent intent = new Intent(getApplicationContext(), BookRegisterActivity.class);
			startActivity(intent);

        } else if (item.getItemId() == MENU_HISTORY) {
        	
        	Intent intent = new Intent(getApplicationContext(), BookShelfActivity.class);
			startActivity(intent);

        } else if (item.getItemId() == MENU_CONFIG) {
        	
        	Intent intent = new Intent(getApplicationContext(), ConfigActivity.class);
			startActivity(intent);

        }
        return true;
    }
	
	/**
	 * massageNum 0 selects the empty-name message and 1 the name-taken message; the save button
	 * uses only these two values.
	 */
	private void showAlertDialog(int massageNum) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		if (massageNum == 0) {
			alertDialogBuilder.setMessage("本棚名を指定してください。");
		}
		if (massageNum == 1) {
			alertDialogBuilder.setMessage("その本棚名は既に使用されています。");
		}
		
		alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	private void showUpdateDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage("本棚名を変更しました。");
		alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
            	// Only the OK button navigates. Because the dialog can be cancelled, pressing Back
            	// or touching outside it closes it and leaves the user on this screen with the
            	// group already updated.
            	Intent intent = new Intent(getApplicationContext(), BookGroupListActivity.class);
            	startActivity(intent);
            	finish();
			}
		});
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
}
