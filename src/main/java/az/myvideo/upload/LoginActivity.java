/*
 * Login screen. onCreate hands itself and a new Handler to A.setActivity, takes a URI from an
 * ACTION_SEND launch, binds the views, and runs init only when a network is connected. init goes
 * straight to ChooseFileActivity when A.getCurrentUser() is logged in, and starts an automatic
 * login when A.getUserName() and A.getUserPass() are both non-empty. It also wires the login
 * button, which checks both fields before creating a User. A successful login runs onSuccess,
 * which opens ChooseFileActivity and finishes this screen.
 */
package az.myvideo.upload;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class LoginActivity extends Activity {

	EditText etEmail;
	EditText etPassword;
	ImageButton btLogin;
	LinearLayout lyLoginForm;
	Runnable onSuccess;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		A.setActivity(this, new Handler());
		setContentView(R.layout.activity_login);
		
		getVideoFile();
		setVars();
		
		H.checkInternetConnection(this, new Runnable() {
			
			@Override
			public void run() {
				init();
			}
		});
		
	}

	private void getVideoFile() {
		Intent launchedBy = getIntent();
		Bundle extras = launchedBy.getExtras();
	    String action = launchedBy.getAction();
	    // Only a share intent carrying EXTRA_STREAM sets the video path; any other launch never
	    // calls A.setVideoPath.
	    if (Intent.ACTION_SEND.equals(action) && extras.containsKey(Intent.EXTRA_STREAM)) {
	    		A.setVideoPath((Uri) extras.getParcelable(Intent.EXTRA_STREAM));
	      }
	}

	private void setVars() {
		
		// Passed to every User built here, which runs it from the login task's onPostExecute on
		// success; init also calls it directly.
		onSuccess = new Runnable() {
			
			@Override
			public void run() {
				Intent chooseFile = new Intent(LoginActivity.this, ChooseFileActivity.class);
	        	LoginActivity.this.startActivity(chooseFile);
	        	LoginActivity.this.finish();
			}
		};
		
    	btLogin = (ImageButton) findViewById(R.id.btLogin);
		etEmail = (EditText) findViewById(R.id.etEmain);
		etPassword = (EditText) findViewById(R.id.etPassword);
		lyLoginForm = (LinearLayout) findViewById(R.id.lyLoginForm);
		
	}

	private void init(){
	
		if(A.getCurrentUser() != null && A.getCurrentUser().isLogedIn()){
			onSuccess.run();
		}else if(!A.getUserName().equalsIgnoreCase("") && !A.getUserPass().equalsIgnoreCase("")){
			// This automatic attempt shows no buffering dialog, unlike the button path.
			A.setUser(new User(this, btLogin, A.getUserName(), A.getUserPass(), true, onSuccess));
		}
    	
		etEmail.requestFocus();
		
		etEmail.addTextChangedListener(new TextWatcher() {
   			
   			public void afterTextChanged(Editable s) {} 
   			public void beforeTextChanged(CharSequence s, int start,int count, int after) {} 
   			public void onTextChanged(CharSequence s, int start, int before, int count) { 
   				// Typing any character clears the error that checkEditText set on the field.
   				if(s!=null && s.length()>0){
   					if(etEmail.getError()!=null){
   						etEmail.setError(null);
   					}
   				}
   			}
   		}); 
		
    	etPassword.addTextChangedListener(new TextWatcher() {
   			
   			public void afterTextChanged(Editable s) {} 
   			public void beforeTextChanged(CharSequence s, int start,int count, int after) {} 
   			public void onTextChanged(CharSequence s, int start, int before, int count) { 
   				if(s!=null && s.length()>0){
   					if(etPassword.getError()!=null){
   						etPassword.setError(null);
   					}
   				}
		   }
   		});
    	
    	btLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String un = etEmail.getText().toString().trim();
	    		String up = etPassword.getText().toString().trim();
	    		// Both checks always run, because the results are stored before the && test, so
	    		// two empty fields both show errors. The email check runs second, so focus ends on
	    		// the email field.
	    		Boolean boolPassword = checkEditText(etPassword, "Password");
	    		Boolean boolEmail = checkEditText(etEmail, "Email");
	    		if( boolEmail && boolPassword){
	    			H.showBufferingDialog(LoginActivity.this);
	    			// The User constructor disables btLogin and starts the login at once.
	    			A.setUser(new User(LoginActivity.this, btLogin, un, up, true, onSuccess));
	    		}
	    		
			}
		});
    	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.upload, menu);
		menu.findItem(R.id.action_logout).setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return A.onOptionsItemSelected(this, item);
	}
	
	private Boolean checkEditText(EditText input, String name){
    	// Input made only of whitespace counts as empty after trim.
    	if(input.getText().toString().trim().equalsIgnoreCase("")){ 
			input.setError(name + " is required!");
			input.requestFocus();
			return false;
		}else{
			return true;
		}
    }
	
	@Override
	protected void onDestroy() {
		
		
		H.dismissBufferingDialog();
		// The next screen may already have taken A's activity.
		if(A.activity == this){
			A.resetActivity();
		}
	
		// isFinishing is false when the activity is only being recreated, for example on rotation.
		// Cancelling a login that is still running makes its onCancelled log the user out.
		if(this.isFinishing() && A.getCurrentUser() != null && !A.getCurrentUser().isLogedIn()){
			A.getCurrentUser().cancal();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Called again on every return to the foreground, so A holds this activity once more.
		A.setActivity(this, new Handler());
	}
	
}
