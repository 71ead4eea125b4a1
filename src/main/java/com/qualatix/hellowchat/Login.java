/*
 * Login screen that also completes a web registration recorded as pending in TinyDB. Views,
 * animations and the pending check are set up in onResume, so they run again each time the screen
 * returns to the foreground. When is_try_register is set and is_reg_web is not, the stored sign-up
 * fields are posted to /user/register, and success sets is_reg_web. login posts the typed email
 * and password to /user/login. On success it saves the returned user JSON, JID, password and key
 * for DashbordActivity, then replaces itself with that screen.
 */
package com.qualatix.hellowchat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.gc.materialdesign.views.ButtonFlat;
import com.gc.materialdesign.views.ButtonRectangle;
import com.gc.materialdesign.widgets.ProgressDialog;
import com.gc.materialdesign.widgets.SnackBar;
import com.qualatix.hellowchat.config.Config;
import com.qualatix.hellowchat.util.AnimationHelper;
import com.qualatix.hellowchat.util.SLog;
import com.qualatix.hellowchat.util.TinyDB;
import com.qualatix.hellowchat.util.WebClient;
import com.qualatix.hellowchat.util.XmppTool;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity {
    EditText nameEt,pwdEt;
    /**
     * Progress dialog shared by login and recreated on each resume. The registration check uses
     * its own local dialog instead.
     */
    ProgressDialog pd;
    ButtonFlat call_register;
    ButtonRectangle logon_now;
    ImageView logo;
    private String tag="Login";
    AnimationHelper nameAnim,passAnim,regAnim,loginAnim,logoAnim;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the soft keyboard hidden when the window gains focus, even though the form has
        // text fields.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        pd=new ProgressDialog(this,"Please wait...!");

        XmppTool.applyFont(this,findViewById(R.id.rootview),"Roboto-Regular");
        nameEt=(EditText) findViewById(R.id.userName);
        pwdEt=(EditText) findViewById(R.id.pwd);
        call_register= (ButtonFlat) findViewById(R.id.call_register);
        logon_now= (ButtonRectangle) findViewById(R.id.login_now);
        logo=(ImageView) findViewById(R.id.logo);

        nameAnim=new AnimationHelper(Login.this,nameEt,AnimationHelper.FADE_OUT);
        passAnim=new AnimationHelper(Login.this,pwdEt,AnimationHelper.FADE_OUT);
        loginAnim=new AnimationHelper(Login.this,logon_now,AnimationHelper.FROM_BOTTOM);
        regAnim=new AnimationHelper(Login.this,call_register,AnimationHelper.FROM_LEFT);
        logoAnim=new AnimationHelper(Login.this,logo,AnimationHelper.FROM_TOP);

        loginAnim.startAnimation();
        regAnim.startAnimation();
        logoAnim.startAnimation();

        final TinyDB tdb=new TinyDB(Login.this);

        // Retries when a registration was attempted but the web server has not confirmed it. Once
        // is_reg_web is stored as true, later resumes skip this block. Logout in DashbordActivity
        // clears is_try_register, which also stops it.
        if(tdb.getBoolean("is_try_register") &&!tdb.getBoolean("is_reg_web")){
            final ProgressDialog pd=new ProgressDialog(Login.this,"Registering you on server...");
            pd.show();
            RequestParams params = new RequestParams();
            params.put("email", tdb.getString("email"));
            params.put("password", tdb.getString("password"));
            params.put("name",tdb.getString("name"));
            params.put("token",tdb.getString("token"));
            // j_id is the stored userid followed by Config.XMPP_DOMAIN, so userid is expected here
            // without that domain.
            params.put("j_id",tdb.getString("userid")+Config.XMPP_DOMAIN);
            WebClient.post(WebClient.BASE_URL+"/user/register", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    SLog.e("Register",response.toString());
                    try {
                        // A non-success status leaves is_reg_web false, so the post repeats on the
                        // next resume without any message.
                        if(response.getString("status").equals("success")){
                            tdb.putBoolean("is_reg_web",true);
                            new SnackBar(Login.this,"Success! Now you can login!").show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    pd.dismiss();
                }

                // Runs after both success and failure, closing the dialog on error paths that
                // onSuccess never reaches.
                public void onFinish() {
                    if(pd.isShowing())
                        pd.dismiss();
                }
            });
        }

        // Opens the registration screen, with the intent flag and overridePendingTransition(0,0)
        // both suppressing the switch animation.
        call_register.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i=new Intent(getApplicationContext(),Regist.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(i,0);
                overridePendingTransition(0,0);
            }
        });
    }
    public void login(View v){
        final String name=nameEt.getText().toString();
        final String pwd=pwdEt.getText().toString();

        RequestParams params = new RequestParams();
        params.put("email", name);
        params.put("password", pwd);
        // onStart and onFinish bracket the request with the shared dialog, so it closes whatever
        // the outcome.
        WebClient.post(WebClient.BASE_URL+"/user/login", params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                pd.show();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                pd.dismiss();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // DashbordActivity reads the data saved here: it parses "User" for the drawer
                    // header and logs in to XMPP with userid and password.
                    if(response.getString("status").equals("success")){
                        TinyDB db=new TinyDB(Login.this);
                        db.putString("User",response.getJSONObject("data").toString());
                        db.putString("userid",response.getJSONObject("data").getString("j_id"));
                        db.putString("password",pwd);
                        db.putBoolean("is_logged",true);
                        db.putString("token", response.getJSONObject("data").getString("key"));
                        Login.this.startActivity(new Intent(Login.this, DashbordActivity.class));
                        Login.this.finish();
                    }else{
                        Toast.makeText(Login.this,"Failed to login",Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(Login.this,"Failed to login",Toast.LENGTH_LONG).show();
                }
            }

        });

    }
}
