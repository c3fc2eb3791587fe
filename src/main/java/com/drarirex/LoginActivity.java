/*
 * Runs the login screen: it restores the saved domain, user name and password, and persists the
 * chosen polling interval as both a spinner position ("time_position") and a millisecond value
 * ("time"). Tapping login validates the inputs and posts them to login.json. On success it saves
 * the account fields and the first company id, then calls getToken, which posts to
 * loginsync2.json. When that succeeds it stores "token" and "tokensecret" and replaces itself with
 * MainActivity. Both requests share errorListener and the single progress bar, so every callback
 * path hides the bar again.
 */
package com.drarirex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.drarirex.custom.MessageDialog;
import com.drarirex.utils.AppUtils;
import com.drarirex.utils.PersistenceUtils;
import com.drarirex.utils.VolleyUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private Button btnLogin;
    private EditText editTextDomain,editTextUserName,editTextPwd;
    private Spinner spinner;
    private ToggleButton toggleButtonRememberMe;
    /**
     * Made visible when each request starts and hidden by every response or error callback.
     */
    private ProgressBar progressBar_Loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); //hide keyboard
        // Initialized before the reads of "time_position" and the saved fields below, and before
        // any put.
        PersistenceUtils.getSharedInstance().initialize(this);

        editTextDomain = (EditText) findViewById(R.id.editTextDomain);
        editTextUserName = (EditText) findViewById(R.id.editTextUserName);
        editTextPwd = (EditText) findViewById(R.id.editTextPwd);
        spinner = (Spinner) findViewById(R.id.spinner);
        toggleButtonRememberMe = (ToggleButton) findViewById(R.id.toggleButtonRememberMe);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        progressBar_Loading = (ProgressBar) findViewById(R.id.progressBar_Loading);

        // The entries come from R.array.times, the same array getTime compares against, so a
        // selected label always maps to its own duration.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,R.array.times,android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setPrompt("Set Time");

        // Stored as a string with default "0"; if the array now has fewer entries, the position is
        // clamped to the last one, e.g. a saved 7 with six entries becomes 5.
        int timePosition = Integer.parseInt(PersistenceUtils.getSharedInstance().get("time_position","0"));
        if(timePosition >= adapter.getCount()){
            timePosition = adapter.getCount()-1;
        }
        spinner.setSelection(timePosition);
        // Both keys are written back at startup so "time" exists for MainActivity even if the user
        // never touches the spinner.
        long timeSpinner = getTime(spinner.getSelectedItem().toString());
        PersistenceUtils.getSharedInstance().put("time_position",String.valueOf(timePosition)); //时间下话存储值
        PersistenceUtils.getSharedInstance().put("time",String.valueOf(timeSpinner)); //时间下话存储值

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent,View view, int position, long id) { //点击spinner下话

                String itemValue = parent.getItemAtPosition(position).toString();
                long timeSpinner = getTime(itemValue);

                // Saving the position restores the spinner next launch; saving the millisecond
                // value is what MainActivity later parses.
                PersistenceUtils.getSharedInstance().put("time_position",String.valueOf(position)); //时间下话存储值
                PersistenceUtils.getSharedInstance().put("time",String.valueOf(timeSpinner)); //时间下话存储值
            }

            public void onNothingSelected(AdapterView<?> parent) { //没有点击spinner下话
            }
        });

        /**切换记住密码的显示值事件*/
        toggleButtonRememberMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only unchecking has an effect here; checking saves nothing, because the password
                // is stored only after a successful login.
                if(!toggleButtonRememberMe.isChecked()){
                    editTextPwd.setText("");
                    PersistenceUtils.getSharedInstance().put("pwd", "");
                }
            }
        });

        // Each missing key falls back to "", which leaves the field empty.
        editTextDomain.setText(PersistenceUtils.getSharedInstance().get("domain", ""));
        editTextUserName.setText(PersistenceUtils.getSharedInstance().get("username", ""));
        editTextPwd.setText(PersistenceUtils.getSharedInstance().get("pwd", ""));

        //设置登入的点击事件
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });
    }

    /**
     * Matches str against the array entries by index 0 to 5 and returns milliseconds; for example,
     * a match on list[3] gives 1000*60*15 = 900000. An unmatched label returns the 15000 default,
     * and so does an exception such as an array shorter than six entries, because it is caught and
     * logged.
     */
    private long getTime(String str){
        long time = 15000;
        try {
            String[] list = getResources().getStringArray(R.array.times);
            if(str.equals(list[0])){
                time = 1000 * 15; //15秒
            }else if(str.equals(list[1])){
                time = 1000 * 30; //30秒
            }else if(str.equals(list[2])){
                time = 1000 * 60; //1分钟
            }else if(str.equals(list[3])){
                time = 1000 * 60 * 15; //15分钟
            }else if(str.equals(list[4])){
                time = 1000 * 60 * 30; //30分钟
            }else if(str.equals(list[5])){
                time = 1000 * 60 * 60; //1小时
            }
        } catch (Exception e) {
            Log.e("getTime", e.toString());
        }
        return time;
    }

    /**
     * 登入
     */
    private void login(){
        // Checks run in order: network, then domain, user name and password; the first failure
        // shows a dialog and returns before any request. The test is an exact match with "", so a
        // field holding only spaces passes.
        try {
            if (!AppUtils.getSharedInstance().isConnectedInternet(this)) {// 无网络
                MessageDialog.showMessageDialog(this, getString(R.string.msg_not_internet));
                return;
            }else if ("".equals(editTextDomain.getText().toString())) {
                MessageDialog.showMessageDialog(this, getString(R.string.msg_enter_domain));
                return;
            }else if ("".equals(editTextUserName.getText().toString())) {
                MessageDialog.showMessageDialog(this, getString(R.string.msg_enter_user));
                return;
            }else if ("".equals(editTextPwd.getText().toString())) {
                MessageDialog.showMessageDialog(this, getString(R.string.msg_enter_pwd));
                return;
            }
            // Shown only once validation has passed, so an early return never leaves the bar
            // visible.
            progressBar_Loading.setVisibility(View.VISIBLE); //显示进度条

            JSONObject params = new JSONObject();
            params.put("domain", editTextDomain.getText().toString());
            params.put("username", editTextUserName.getText().toString());
            params.put("password", editTextPwd.getText().toString());
            // Copying through toString gives a separate object, so removing the password from the
            // log copy leaves params untouched.
            JSONObject logParams = new JSONObject(params.toString());
            logParams.remove("password");
            Log.i("login", logParams.toString());

            Response.Listener<JSONObject> okListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    progressBar_Loading.setVisibility(View.GONE); //隐藏进度条
                    try {
                        // A missing or non-boolean "activeyn" throws, which lands in the catch
                        // below and also clears the saved password.
                        if (response.getBoolean("activeyn")) {
                            // These values are read from the fields when the response arrives, not
                            // taken from the params that were sent.
                            PersistenceUtils.getSharedInstance().put("domain", editTextDomain.getText().toString());
                            PersistenceUtils.getSharedInstance().put("username", editTextUserName.getText().toString());

                            if(toggleButtonRememberMe.isChecked()){
                                PersistenceUtils.getSharedInstance().put("pwd", editTextPwd.getText().toString());
                            }
                            PersistenceUtils.getSharedInstance().put("login", "1"); //记住登入状态

                            // Only the first company in the list is used.
                            JSONArray cialist = response.getJSONArray("cialist");
                            if(cialist != null && cialist.length() > 0){
                                JSONObject cia = cialist.getJSONObject(0);
                                PersistenceUtils.getSharedInstance().put("ciaid", cia.getString("ciaid"));

                                // getToken reads domain, username and ciaid back from preferences,
                                // so the puts above must run before this call.
                                getToken();
                            }else{
                                MessageDialog.showMessageDialog(LoginActivity.this, "Company list not found.");
                            }
                        }else {
                            MessageDialog.showMessageDialog(LoginActivity.this, response.getString("message"));
                        }
                    } catch (Exception e) {
                        // Any parse failure in the response clears the stored password, so the
                        // field starts empty next time.
                        PersistenceUtils.getSharedInstance().put("pwd", "");
                        MessageDialog.showMessageDialog(LoginActivity.this, "Login failed, Please check username and password.");
                    }
                }
            };

            // Init runs before every request, here and in getToken.
            VolleyUtils.getSharedInstance().init(this); // 初始化Volley
            VolleyUtils.getSharedInstance().requestService(getString(R.string.ws_url) + "login.json", params, okListener, errorListener); // 连接Volley服务器
        }catch (Exception e) {
            MessageDialog.showMessageDialog(this, "login: " + e.toString());
        }
    }

    /**
     * 错误回调
     */
    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            progressBar_Loading.setVisibility(View.GONE); //隐藏进度条
            if(VolleyUtils.getSharedInstance().getMessage(error) != null){
                MessageDialog.showMessageDialog(LoginActivity.this, VolleyUtils.getSharedInstance().getMessage(error));
            }
        }
    };

    /**
     * Sends the stored domain, user name and company id together with the password read from the
     * field. The field is used because the password is saved only when remember-me is checked.
     */
    private void getToken(){
        try {
            progressBar_Loading.setVisibility(View.VISIBLE); //显示进度条

            JSONObject params = new JSONObject();
            params.put("domain", PersistenceUtils.getSharedInstance().get("domain", ""));
            params.put("username", PersistenceUtils.getSharedInstance().get("username", ""));
            params.put("password", editTextPwd.getText().toString());
            params.put("ciaid", PersistenceUtils.getSharedInstance().get("ciaid", ""));
            JSONObject logParams = new JSONObject(params.toString());
            logParams.remove("password");
            Log.i("login", logParams.toString());

            Response.Listener<JSONObject> okListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    progressBar_Loading.setVisibility(View.GONE); //隐藏进度条
                    try {
                        if (response.getBoolean("activeyn")) {
                            // A missing "token" or "tokensecret" key throws before startActivity,
                            // so MainActivity opens only when both are stored.
                            PersistenceUtils.getSharedInstance().put("token", response.getString("token")); //token
                            PersistenceUtils.getSharedInstance().put("tokensecret", response.getString("tokensecret")); //tokensecret
                            startActivity(new Intent(LoginActivity.this, MainActivity.class)); //跳到主页面
                            // Finishing removes the login screen, so MainActivity is the only
                            // screen left running.
                            finish();
                        }else {
                            MessageDialog.showMessageDialog(LoginActivity.this, response.getString("message"));
                        }
                    } catch (Exception e) {
                        // Both token values are blanked together so a half-stored pair never
                        // remains.
                        PersistenceUtils.getSharedInstance().put("token", "");
                        PersistenceUtils.getSharedInstance().put("tokensecret", "");
                        MessageDialog.showMessageDialog(LoginActivity.this, "Get token failed, Please try again later.");
                    }
                }
            };

            VolleyUtils.getSharedInstance().init(this); // 初始化Volley
            VolleyUtils.getSharedInstance().requestService(getString(R.string.ws_url) + "loginsync2.json", params, okListener, errorListener); // 连接Volley服务器
        }catch (Exception e) {
            MessageDialog.showMessageDialog(this, "getToken: " + e.toString());
        }
    }
}
