/*
 * Adds one entry to the block list stored through DBAdapter, then closes. The entry can come from
 * a number in the launching intent, a typed number with a match criterion from the spinner, a
 * contact picked in ListContactActivity, or a call picked in PickCallActivity. onCreate records
 * whether an intent supplied the number, and the DONE handler saves according to that flag and to
 * returnedSuccess. onActivityResult saves picked entries itself and finishes at once.
 */
package com.dravilix.callblocker.madeeasy.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dravilix.callblocker.madeeasy.ContactsManager;
import com.dravilix.callblocker.madeeasy.R;
import com.dravilix.callblocker.madeeasy.db.DBAdapter;

public class AddContactActivity extends SherlockActivity implements View.OnClickListener {

    /**
     * Request codes that let onActivityResult tell which picker returned.
     */
    private static final int PICK_CONTACT = 0;
    private Spinner spinner = null;
    /**
     * Compared in onCreate with the launching intent's action; on a match the "number" extra
     * becomes the entry to save.
     */
    private String ACTION_BLOCK_CONTACT = "com.dravilix.call.blocker.ACTION_BLOCK_CONTACT";
    private EditText edtPhoneNumber;
    private String number;
    private boolean isIntentLaunch;
    private boolean isPickCallLaunch;
    /**
     * Set once a picked contact has been saved, so DONE then only finishes instead of saving
     * again.
     */
    private boolean returnedSuccess;
    private int PICK_CALL = 109;
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The handler matches this title case-insensitively, so renaming it disables saving.
        menu.add("DONE").setTitle("DONE").setIcon(R.drawable.selector_done_button)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        return true;
            }
    
	@Override
	protected void onPause() {
		// The closing transition is applied only above Honeycomb.
		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			overridePendingTransition(R.anim.activity_open_scale,R.anim.activity_close_translate);
		}
		super.onPause();
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getTitle().toString().equalsIgnoreCase("DONE")){
			//from intent launch
			if(isIntentLaunch){
				// An intent launch ignores the text field and spinner: it saves the passed number
				// with "Exactly Same" and empty contact fields, then reports RESULT_OK to the
				// caller.
				DBAdapter mdb = new DBAdapter(getBaseContext());
					String matchCriteria = "Exactly Same";
					mdb.addContact("",number , "", "" , "" , "0",matchCriteria);
				if(mdb != null)
					mdb.close();
				setResult(RESULT_OK);
				this.finish();
			}
			else if(!returnedSuccess){
				// Empty input saves nothing, but the activity still finishes.
				String number = edtPhoneNumber.getText().toString();
				// The spinner's displayed text is stored as the match criterion, so the strings in
				// R.array.match_criteria are what gets saved.
				String matchCriteria = spinner.getSelectedItem().toString();
				if (number != null && !number.isEmpty()) {
					DBAdapter mdb = new DBAdapter(getBaseContext());
					mdb.addContact("",number, "", "" , "" , "0",matchCriteria);
					if(mdb != null)
						mdb.close();
				}
				this.finish();
			}
			else
				this.finish();
		}
		return true;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        setContentView(R.layout.activity_add_contact);
        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_top));
		edtPhoneNumber = (EditText) findViewById(R.id.editTextPhoneNumber);
        spinner = (Spinner) findViewById(R.id.spinner_match);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.match_criteria, R.layout.spinner_item);
     // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        if (ACTION_BLOCK_CONTACT.equals(getIntent().getAction())) {
			number =getIntent().getStringExtra("number");
			isIntentLaunch = true;
          
        }
    }
    
    
    @Override
    public void onClick(View v) {
	int id = v.getId();
	
	switch (id) {
	// Both pickers report back through onActivityResult with their request code.
	case R.id.addContactButtonPickContact:
		Intent intent = new Intent();
		intent.setClass(this, ListContactActivity.class);
		startActivityForResult(intent, PICK_CONTACT);
		break;

	case R.id.addContactButtonPickCall:
		Intent intent2 = new Intent();
		intent2.setClass(this, PickCallActivity.class);
		intent2.putExtra("pickCall", true);
		startActivityForResult(intent2, PICK_CALL);
		break;
	default:
		break;
	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	// CHECK WHETHER THE RESULT IS OK
	if (resultCode == RESULT_OK && requestCode == PICK_CONTACT) {
	    // Check for the freshly picked contact
	    if (data != null) {
			// These keys, including "lokkupkey", must match what the contact picker puts in its
			// result.
			String contactId = data.getExtras().getString(
				"contactId");
			String ContactName = data.getExtras().getString(
				"ContactName");
			String lookupKey = data.getExtras().getString(
				"lokkupkey");
			String contactUri = data.getExtras().getString(
				"contactUri");
			String PhotoUri = data.getExtras().getString(
				"PhotoUri");
			// Saves only when a name came back, with a null match criterion, then finishes without
			// waiting for DONE.
			if (ContactName != null) {
			    DBAdapter mdb = new DBAdapter(getBaseContext());
			    mdb.addContact(contactId, ContactName,
				    lookupKey, contactUri.toString(), PhotoUri, "0",null);
			    if(mdb != null)
				mdb.close();
			    	returnedSuccess = true;
					finish();
			}
	    
	    }
	} else if (resultCode == RESULT_OK && requestCode == PICK_CALL) {
		// Index 0 of the ContactsManager result is used as the contact id and index 2 as the photo
		// Uri. With no name, the number alone is saved, the same way as an intent launch.
		String name = data.getStringExtra("name");
		String ID = "";
		String PhotoUri=null;
		 number = data.getStringExtra("number");	
		
		String contactInfo[]=ContactsManager.getContactNameThumbId(this,number);

		if(contactInfo[0]!=null)
			ID =contactInfo[0];
		if(!TextUtils.isEmpty(contactInfo[2]))
			PhotoUri =contactInfo[2];
		isPickCallLaunch = true;
		
		if(isPickCallLaunch){
				DBAdapter mdb = new DBAdapter(getBaseContext());
					String matchCriteria = "Exactly Same";
					if(name==null)
						mdb.addContact("",number , "", "" , "" , "0",matchCriteria);
					else
						mdb.addContact(ID,name , "", "" , 
							PhotoUri==null?"":PhotoUri, "0",matchCriteria);
				if(mdb != null)mdb.close();
				this.finish();
			}
		}else if(resultCode == RESULT_CANCELED && requestCode == PICK_CALL){
			Toast.makeText(getBaseContext(), "Unable to pick call try other options!", Toast.LENGTH_SHORT).show();
	}
    }

}
