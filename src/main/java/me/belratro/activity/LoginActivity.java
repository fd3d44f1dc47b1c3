/*
 * Shows a login form and hands the typed login and password to the shared LoginRedirectTask, which
 * reports back through an AuthCallback. A progress dialog covers the screen while the attempt
 * runs, and the screen closes on success. The Enter key on the password field and the login button
 * both start an attempt. A checkbox shows or hides the password, and a menu item opens sign-up in
 * the browser.
 */
package me.belratro.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.decence.trandf.R;

import me.belratro.auth.ErrorHandlingTask;
import me.belratro.auth.LoginRedirectTask;
import me.belratro.callback.ActionListener;
import me.belratro.callback.AuthCallback;

/**
 * setLoginHelper must be called before a login attempt. onDestroy clears it again once the screen
 * is finished.
 */
public class LoginActivity extends LifecycleActivity {
    private EditText loginField, passwordField;

    /**
     * Static, so it is shared by every instance, also the one made anew on a rotation.
     */
    private static LoginRedirectTask loginHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.a_login);
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        loginField = (EditText) findViewById(R.id.editText1);
        passwordField = (EditText) findViewById(R.id.editText2);
        // Pressing Enter in the password field submits, the same as the login button.
        ErrorHandlingTask.setOnEnterListener(passwordField, new ActionListener() {
            @Override
            public void onAction() {
                attemptLogin();
            }
        });
        // Posted so that focus is requested after the view is attached and laid out, not during
        // onCreate.
        loginField.post(new Runnable() {
            @Override
            public void run() {
                loginField.requestFocus();
            }
        });
        ((Button) findViewById(R.id.button_login)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
        ((CheckBox) findViewById(com.vk.sdk.R.id.checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Both branches move the cursor to the end of the text after switching the
                    // input type, so typing continues where it left off.
                    passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
                            InputType.TYPE_CLASS_TEXT);
                    passwordField.setSelection(passwordField.getText().length());
                } else {
                    passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
                            | InputType.TYPE_CLASS_TEXT);
                    passwordField.setSelection(passwordField.getText().length());
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sign-up opens the sign-up page in a browser. Any other item, including the up button,
        // goes to the superclass.
        boolean handled = true;
        if (item.getItemId() == R.id.action_sign_up) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/?_fm=1")));
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void attemptLogin() {
        // Throws NullPointerException if setLoginHelper was not called first. The fields are sent
        // as typed, with no check here for empty values.
        loginHelper.loginWithCredentials(loginField.getText().toString(),
                passwordField.getText().toString(),
                this,
                new AuthCallback<Void>() {
                    private ProgressDialog progressDialog;

                    @Override
                    public void onSuccess(Void r) {
                        // Closes the login screen after a successful login. isFinishing then
                        // holds, so onDestroy clears loginHelper.
                        finish();
                    }

                    @Override
                    public void onStart() {
                        // Indeterminate and not cancelable, so the user cannot dismiss it while
                        // the attempt runs.
                        progressDialog = ProgressDialog.show(LoginActivity.this,
                                "",
                                LoginActivity.this.getString(R.string.loading), true, false);
                    }

                    @Override
                    public void onFinish() {
                        // Relies on onStart having run first, because that is where progressDialog
                        // is set.
                        progressDialog.dismiss();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Cleared so the static reference does not outlive this screen. A rotation keeps it for the
        // new instance; a new screen needs setLoginHelper again.
        if (isFinishing()) loginHelper = null;
        super.onDestroy();
    }

    public static void setLoginHelper(LoginRedirectTask loginHelper) {
        // Replaces any helper set before.
        LoginActivity.loginHelper = loginHelper;
    }
}
