/*
 * Serves as the entry screen for users who are not yet signed in. If both tokens are already
 * stored, it forwards straight to ScanActivity; otherwise it shows an auto-scrolling slide
 * carousel and two slide-in panels, one for login and one for creating a company. Login calls
 * getTokens, checks the role, may clear preferences, stores the tokens, fetches the company and
 * then opens ScanActivity with "fresh_login". Company creation chains temporaryAuth,
 * companyCreate, getTokens, companyMy and companyCreateBadges, then opens ScanActivity with
 * "new_company". The progress dialog shown at the start of either chain stays up until a failure
 * callback dismisses it or the activity finishes.
 */
package com.lordabex.timeclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.lordabex.Callback;
import com.lordabex.models.CreateCompanyResponse;
import com.lordabex.models.Role;
import com.lordabex.models.Token;
import com.lordabex.preferencehelper.PreferenceHelper;
import com.lordabex.timeclock.activities.SioActivity;
import com.lordabex.timeclock.helpers.AuthorizationHelper;
import com.lordabex.timeclock.models.CompanyData;
import com.lordabex.timeclock.models.CompanyRoles;
import com.lordabex.timeclock.models.LastUpdatedAtData;

import java.util.Locale;

import pl.pzienowicz.autoscrollviewpager.AutoScrollViewPager;

import retrofit2.Response;

/**
 * Holds the panel views, the form fields and the open flags shared by the animation methods, the
 * validation methods and onBackPressed.
 */
public class LoginActivity extends SioActivity {
	View loginLayout, joinLayout;
	EditText emailText, passwordText, joinEmail, joinName, joinPasswordText, joinPasswordText2, companyName;
	AutoScrollViewPager pager;

	/**
	 * login() and join() set these flags and the cancel methods clear them; onBackPressed reads
	 * them to decide whether Back closes a panel or leaves the screen.
	 */
	boolean loginOpen = false, joinOpen = false;

	/**
	 * This is the request code for the ForgotPassword launch; onActivityResult only acts on
	 * results that carry this same code.
	 */
	private int forgot_code = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The token check runs before setContentView, so a signed-in user never inflates this
		// layout; the return stops the rest of setup for an activity that is already finishing.
		if (isLoggedIn()) {
			startActivity(new Intent(this, ScanActivity.class));
			finish();
			return;
		}
		// The layout must be inflated first, because every init step below looks up views by id
		// and would get null otherwise.
		setContentView(R.layout.activity_login);
		initViews();
		initAdapter();
		setClickListeners();
		checkCameraFront();
		checkForTokenFailureAndAlert();
	}

	private void checkForTokenFailureAndAlert() {
		// If the extra is absent, the default of false means no dialog is shown.
		boolean tokenFailure = getIntent().getBooleanExtra("token_failure", false);
		if (tokenFailure == false) {
			return;
		}
		String title = getString(R.string.login_expired);
		String message = getString(R.string.login_expired_text);
		showAlertDialog(title, message);
	}

	private boolean isLoggedIn() {
		// Both tokens must be non-empty. The failure callbacks write "" to them, so an empty
		// string counts as signed out.
		String accessToken = PreferenceHelper.get("accessToken", "");
		String refreshToken = PreferenceHelper.get("refreshToken", "");
		return !accessToken.isEmpty() && !refreshToken.isEmpty();
	}

	private void initViews() {
		loginLayout = findViewById(R.id.loginlayout);
		joinLayout = findViewById(R.id.joinlayout);
		emailText = (EditText) findViewById(R.id.email);
		passwordText = (EditText) findViewById(R.id.password);
		// Each password field masks its input, so typed characters are not shown.
		passwordText.setTransformationMethod(new PasswordTransformationMethod());
		joinPasswordText = (EditText) findViewById(R.id.joinpassword);
		joinPasswordText.setTransformationMethod(new PasswordTransformationMethod());
		joinPasswordText2 = (EditText) findViewById(R.id.joinpassword2);
		joinPasswordText2.setTransformationMethod(new PasswordTransformationMethod());
		companyName = (EditText) findViewById(R.id.companyname);
		joinName = (EditText) findViewById(R.id.joinname);
		joinEmail = (EditText) findViewById(R.id.joinemail);
		TextView doCreate = (TextView) findViewById(R.id.doCreate);
		// The button label is built by inserting the company string into the create_item format
		// string.
		doCreate.setText(getString(R.string.create_item, getString(R.string.company)));
		// Both panels show the same agreement sentence, each with its own terms and privacy links.
		termsTextView((TextView) findViewById(R.id.tos));
		termsTextView((TextView) findViewById(R.id.tos2));
	}

	private void initAdapter() {
		pager = (AutoScrollViewPager) findViewById(R.id.view_pager);
		FragmentManager fragmentManager = getSupportFragmentManager();
		MyPagerAdapter adapter = new MyPagerAdapter(fragmentManager);
		pager.setAdapter(adapter);
		// Auto-scroll starts here, onPause stops it and onResume restarts it.
		pager.startAutoScroll();
		pager.setInterval(4000);
		pager.setBorderAnimation(false);
		pager.setScrollDurationFactor(3);
	}

	private void setClickListeners() {
        findViewById(R.id.loginbutton).setOnClickListener(getLoginScreenClickListener());
        findViewById(R.id.joinbutton).setOnClickListener(getCreateCompanyScreenClickListener());
        findViewById(R.id.cancelLogin).setOnClickListener(getLoginCancelClickListener());
        findViewById(R.id.cancelJoin).setOnClickListener(getCreateCompanyCancelClickListener());
        findViewById(R.id.doCreate).setOnClickListener(getCreateCompanyActionClickListener());
        findViewById(R.id.doLogin).setOnClickListener(getLoginActionClickListener());
    }

    private View.OnClickListener getLoginScreenClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        };
    }

    private View.OnClickListener getCreateCompanyScreenClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                join();
            }
        };
    }

    private View.OnClickListener getLoginCancelClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelLogin();
            }
        };
    }

    private View.OnClickListener getCreateCompanyCancelClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelJoin();
            }
        };
    }

    private View.OnClickListener getCreateCompanyActionClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doCreate();
            }
        };
    }

    private View.OnClickListener getLoginActionClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doLogin();
            }
        };
    }

	@Override
	public void onPause() {
		super.onPause();
		// pager stays null when onCreate redirected early and skipped initAdapter, but onPause and
		// onResume still run, so both check for null.
		if (pager != null) {
			pager.stopAutoScroll();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (pager != null) {
			pager.startAutoScroll();
		}
	}

	public void checkCameraFront() {
		// Only devices without a front camera get "camera_facing" set to the back-facing constant;
		// other devices keep whatever value is already stored.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
			PreferenceHelper.put("camera_facing", Camera.CameraInfo.CAMERA_FACING_BACK);
		}
	}

	protected ClickableSpan getTermsClickableSpan() {
		return new ClickableSpan() {
			public void onClick(View view) {
				// The app_lang resource supplies the language segment of the URL path, so each
				// localized build opens its own terms page.
				String appLang = LoginActivity.this.getString(R.string.app_lang);
				Uri uri = Uri.parse("https://www.vendor-site.example/" + appLang + "/legal/terms");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		};
	}

	protected ClickableSpan getPrivacyClickableSpan() {
		return new ClickableSpan() {
			public void onClick(View view) {
				// Works like the terms span, but opens the privacy path.
				String appLang = LoginActivity.this.getString(R.string.app_lang);
				Uri uri = Uri.parse("https://www.vendor-site.example/" + appLang + "/legal/privacy");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		};
	}

	private void termsTextView(TextView tview) {
		// Builds the sentence from three inserted strings, then finds each link phrase with
		// indexOf to get the span bounds. For example, a phrase found at index 24 with length 5
		// gives the range 24 to 29, end exclusive.
		final String text = getResources().getString(R.string.by_using_sio_you_agree_to_item,
				getResources().getString(R.string.agreement_and_terms), getResources().getString(R.string.privacy_policy),
				getResources().getString(R.string.app_name_timeclock));
		int startPosition = text.indexOf(getResources().getString(R.string.agreement_and_terms));
		int endPosition = startPosition + getResources().getString(R.string.agreement_and_terms).length();
		int startPosition2 = text.indexOf(getResources().getString(R.string.privacy_policy));
		int endPosition2 = startPosition2 + getResources().getString(R.string.privacy_policy).length();
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		builder.setSpan(getTermsClickableSpan(), startPosition, endPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.setSpan(getPrivacyClickableSpan(), startPosition2, endPosition2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Without LinkMovementMethod, taps on the TextView never reach the ClickableSpans.
		tview.setMovementMethod(LinkMovementMethod.getInstance());
		tview.setText(builder, TextView.BufferType.SPANNABLE);
	}

	public void join() {
		joinOpen = true;
        SoundPlayer.playSound(2, this);

		// The panel is made visible before it slides in. The keyboard toggle and the focus request
		// are posted so that they run after this frame, once the panel is laid out.
		final View layout = joinLayout;
		layout.setVisibility(View.VISIBLE);
		Animation a = AnimationUtils.loadAnimation(this, R.anim.slideinright);
		layout.startAnimation(a);
		layout.post(new Runnable() {
			@Override
			public void run() {
				InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMgr.toggleSoftInputFromWindow(companyName.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
				companyName.requestFocus();
			}
		});
	}

	public void login() {
        SoundPlayer.playSound(2, this);

		// Works like join(), but for the login panel, with its own animation and with focus on the
		// email field.
		loginOpen = true;
		final View layout = loginLayout;
		layout.setVisibility(View.VISIBLE);
		Animation a = AnimationUtils.loadAnimation(this, R.anim.lefttoright);
		layout.startAnimation(a);
		layout.post(new Runnable() {
			@Override
			public void run() {
				InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMgr.toggleSoftInputFromWindow(emailText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
				emailText.requestFocus();
			}
		});
	}

	public void cancelJoin() {
        SoundPlayer.playSound(2, this);

		// The fields are cleared so the form is empty the next time it opens. The panel is only
		// set to GONE when the animation ends, so the slide-out stays visible.
		joinOpen = false;
		final View layout = joinLayout;
		companyName.setText("");
		joinName.setText("");
		joinEmail.setText("");
		joinPasswordText2.setText("");
		joinPasswordText.setText("");
		Animation a = AnimationUtils.loadAnimation(this, R.anim.slideinleft);
		a.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				layout.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		layout.startAnimation(a);
		InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden using the token of a field inside the closing panel.
		inputMgr.hideSoftInputFromWindow(companyName.getWindowToken(), 0);
	}

	public void cancelLogin() {
        SoundPlayer.playSound(2, this);

		// Works like cancelJoin(), but clears only the email and password fields.
		loginOpen = false;
		final View layout = loginLayout;
		emailText.setText("");
		passwordText.setText("");
		Animation a = AnimationUtils.loadAnimation(this, R.anim.righttoleft);
		a.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				layout.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		layout.startAnimation(a);
		InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMgr.hideSoftInputFromWindow(emailText.getWindowToken(), 0);
	}

	public void doLogin() {
        SoundPlayer.playSound(2, this);

		final String fEmail = emailText.getText().toString();
		final String fPwd = passwordText.getText().toString();
		// Email is checked before password, so only the first empty field shows an error; no
		// request is sent until both have text.
		if (fEmail.isEmpty()) {
			emailText.setError(getString(R.string.required));
		} else if (fPwd.isEmpty()) {
			passwordText.setError(getString(R.string.required));
		} else {
			InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMgr.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);
			// The progress dialog stays up across the asynchronous token request; the token
			// callback or the company callback dismisses it.
			progressDialogInstance.show();
			getTokens(fEmail, fPwd);
		}
	}

	protected void getTokens(String email, String password) {
		MyApplication application = (MyApplication) getApplication();
		// The third argument is passed as the literal "executive".
		application.getApi()
			.getTokens(email, password, "executive", getTokenCallback());
	}

	/**
	 * Returns true when no admin role is cached, or when the signed-in user's role id differs from
	 * the cached admin role id. Only a re-login by the matching admin keeps the stored
	 * preferences.
	 */
	private boolean shouldClearAnyRetainedData(Token token) {
		Role adminRole = CompanyRoles.getAdminRole();
		if (adminRole == null) {
			return true;
		}
		boolean isAdminUser = token.user.roles.id.equals(adminRole.id);
		return isAdminUser == false;
	}

	protected Callback<Token> getTokenCallback() {
		return new Callback<Token>() {
			@Override
			public void onResponse(Response<Token> response) {
				Token token = response.body();
				// The role is checked before anything is stored, so a rejected user leaves no
				// tokens behind and isLoggedIn stays false.
				if (userHasNecessaryRole(token.user.roles) == false) {
					String errorMessage = getString(R.string.view_board_permission, getString(R.string.app_name_timeclock));
					showAlertDialog(getString(R.string.error), errorMessage);
					progressDialogInstance.dismiss();
					return;
				}

				if (shouldClearAnyRetainedData(token)) {
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
					// commit() writes synchronously, so the clear finishes before the token is
					// stored on the next line.
					sp.edit().clear().commit();
				}

				AuthorizationHelper.storeTokenResponse(token);
				// The progress dialog is not dismissed here; the company callback ends the flow.
				getCompanySettings();
			}

			@Override
			public void onFailure(Throwable t) {
				progressDialogInstance.dismiss();
				failedLogin(t, LoginActivity.this);
			}
		};
	}

	protected void failedLogin(Throwable t, Activity activity) {
		// This exact server message, compared case-insensitively, is shown as invalid username or
		// password. Any other error goes through ParseError and gets the generic retry dialog.
		if (t.getMessage().equalsIgnoreCase("The access token was revoked")) {
			String okMsg = activity.getResources().getString(R.string.invalid_username_or_password);
			showAlertDialog(activity.getResources().getString(R.string.error),okMsg);
			return;
		}

		ParseError.parse(activity, t);
		String message = activity.getResources().getString(R.string.please_try_again);
		showAlertDialog(activity.getResources().getString(R.string.error), message);
	}

	public void getCompanySettings() {
		// The includes string asks for groups, roles and beacons; the create flow sends the same
		// string.
		String includes = "groups,roles,beacons";
		MyApplication application = (MyApplication) getApplication();
		application.getApi()
			.companyMy(includes, getCompanyCallback());
	}

	public Callback<CreateCompanyResponse> getCompanyCallback() {
		return new Callback<CreateCompanyResponse>() {
			@Override
			public void onResponse(Response<CreateCompanyResponse> response) {
				CreateCompanyResponse companyResponse = response.body();
				// The company data and the last-updated data are saved before ScanActivity starts.
				// finish() takes this screen off the back stack.
				CompanyData.saveNewData(companyResponse.companies);
				LastUpdatedAtData.saveNewData(companyResponse.companies, companyResponse.meta.last_updated_at);
				Intent intent = new Intent(LoginActivity.this, ScanActivity.class);
				intent.putExtra("fresh_login", true);
				startActivity(intent);
				finish();
			}

			@Override
			public void onFailure(Throwable t) {
				// The tokens were already stored in the token callback. Blanking them here makes
				// isLoggedIn false again, so the next launch does not skip login with an
				// incomplete setup.
				PreferenceHelper.put("accessToken", "");
				PreferenceHelper.put("refreshToken", "");
				ParseError.parse(LoginActivity.this, t);
				showAlertDialog(getString(R.string.error), getString(R.string.please_try_again));
				progressDialogInstance.dismiss();
			}
		};
	}

	public boolean userHasNecessaryRole(Role role) {
		// Only roles with manage_company_and_users pass the check in the token callback.
		return role.manage_company_and_users;
	}

	public void forgotPassword(View view) {
		Intent i = new Intent(this, ForgotPassword.class);
		// Any email already typed is passed on, so the reset screen can start filled in.
		if (emailText.getText().toString().length() > 0) {
			i.putExtra("email", emailText.getText().toString());
		}
		startActivityForResult(i, forgot_code);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result is used only for RESULT_OK with forgot_code. The email returned in the result
		// data is copied back into the login field.
		if (resultCode == RESULT_OK) {
			if (requestCode == forgot_code) {
				showAlertDialog(getResources().getString(R.string.forgot_password),
						getResources().getString(R.string.forgot_password_dialog));
				emailText.setText(data.getStringExtra("email"));
			}
		}
	}

	public void doCreate() {
        SoundPlayer.playSound(2, this);
		final String companyname = companyName.getText().toString();
		final String fullname = joinName.getText().toString();
		final String fullemail = joinEmail.getText().toString();
		final String fullpassword1 = joinPasswordText.getText().toString();
		final String fullpassword2 = joinPasswordText2.getText().toString();
		// createCompanyTask runs only when every check passes; otherwise the failing field already
		// shows its error.
		if (areFieldsValid(companyname, fullname, fullemail, fullpassword1, fullpassword2)) {
		    createCompanyTask(companyname, fullname, fullemail, fullpassword1);
		}
	}

	/**
	 * The checks run in order and the first failure returns false. For example, "abc12" typed in
	 * both password fields passes the match check but fails the length check, because 5 < 6, so
	 * both fields get the minimum-length error.
	 */
	private boolean areFieldsValid(String companyname, String fullname, String fullemail, String fullpassword1, String fullpassword2) {
        if (companyname.isEmpty()) {
            companyName.setError(getString(R.string.required));
            return false;
        }
        if (fullname.isEmpty()) {
            joinName.setError(getString(R.string.required));
            return false;
        }
        if (fullemail.isEmpty()) {
            joinEmail.setError(getString(R.string.required));
            return false;
        }
        if (!fullpassword1.equals(fullpassword2)) {
            joinPasswordText.setError(getString(R.string.passwords_dont_match));
            joinPasswordText2.setError(getString(R.string.passwords_dont_match));
            return false;
        }
        if (fullpassword1.length() < 6) {
            joinPasswordText.setError(getString(R.string.minimum_6_chars));
            joinPasswordText2.setError(getString(R.string.minimum_6_chars));
            joinPasswordText.requestFocus();
            return false;
        }
        return true;
    }

	private void createCompanyTask(final String companyname, final String fullname, final String fullemail, final String fullpassword1) {
	    // Starts the create chain: temporaryAuth, then companyCreate, then getTokens, then
	    // companyMy, then companyCreateBadges.
	    progressDialogInstance.show();
	    MyApplication application = (MyApplication) getApplication();
		Callback<Token> tempAuthCallback = getTemporaryAuthCallback(companyname, fullname, fullemail, fullpassword1);
	    // The application's id and secret are sent to get a temporary token, which is used only
	    // for the companyCreate request.
	    application.getApi()
	    	.temporaryAuth(application.applicationID, application.secret, "executive", tempAuthCallback);
	}

	private Callback<Token> getTemporaryAuthCallback(final String companyname, final String fullname, final String fullemail, final String fullpassword1) {
	    return new Callback<Token>() {
	        @Override
	        public void onResponse(Response<Token> response) {
	            String tempAccessToken = response.body().access_token;
	            // The language sent with the new company comes from the device's default locale.
	            String lang = LanguageSupport.languageToSend(Locale.getDefault());
	            Callback<CreateCompanyResponse> callback = getCompanyCreateCallback(fullemail, fullpassword1);
	            MyApplication application = (MyApplication) getApplication();
	            application.getApi()
	            	.companyCreate(tempAccessToken, companyname, fullname, fullemail, fullpassword1, lang, callback);
	        }
	        @Override
	        public void onFailure(Throwable t) {
	            ParseError.parse(LoginActivity.this, t);
	            showAlertDialog(getString(R.string.error), getString(R.string.please_try_again));
	            progressDialogInstance.dismiss();
	        }
	    };
	}

	private Callback<CreateCompanyResponse> getCompanyCreateCallback(final String fullemail, final String fullpassword1) {
	    return new Callback<CreateCompanyResponse>() {
	        @Override
	        public void onResponse(Response<CreateCompanyResponse> response) {
	            // Once the company exists, the new user signs in with the same email and password
	            // entered in the form.
	            Callback<Token> callback = getLoginCallback();
	            MyApplication application = (MyApplication) getApplication();
	            application.getApi()
	            	.getTokens(fullemail, fullpassword1, "executive", callback);
	        }
	        @Override
	        public void onFailure(Throwable t) {
	            ParseError.parse(LoginActivity.this, t);
	            // An email problem is shown on the email field itself; any other failure gets the
	            // generic dialog. Either way, the progress dialog is dismissed.
	            String errorStr = getSpecificEmailErrorString(t);
                if (errorStr != null) {
                    joinEmail.setError(errorStr);
                    joinEmail.requestFocus();
                } else {
                    showAlertDialog(getString(R.string.error), getString(R.string.please_try_again));
                }
	            progressDialogInstance.dismiss();
	        }
	    };
	}

	private String getSpecificEmailErrorString(Throwable t) {
	    // The failure is matched on two parts: the message must be "email" and the cause's message
	    // must be "invalid" or "taken". For example, "email" with "taken" yields the taken error,
	    // while any other combination yields null.
	    String msg = t.getMessage();
	    String msg2 = t.getCause() != null ? t.getCause().getMessage() : null;
        String specificErrorStr = null;
        if (msg.equals("email")) {
            if (msg2.equals("invalid")) {
                specificErrorStr = getString(R.string.format_error, getString(R.string.email), getString(R.string.invalid_er));
            } else if (msg2.equals("taken")) {
                specificErrorStr = getString(R.string.format_error, getString(R.string.email), getString(R.string.taken));
            }
        }
	    return specificErrorStr;
	}

	private Callback<Token> getLoginCallback() {
	    return new Callback<Token>() {
	        @Override
	        public void onResponse(Response<Token> response) {
	            // The tokens are stored before the company request, so the failure callbacks
	            // further on have tokens to blank.
	            AuthorizationHelper.storeTokenResponse(response.body());

	            Callback<CreateCompanyResponse> callback = getCompanyCallbackAfterCreate();
	            MyApplication application = (MyApplication) getApplication();
	            application.getApi()
	            	.companyMy("groups,roles,beacons", callback);
	        }
	        @Override
	        public void onFailure(Throwable t) {
	            ParseError.parse(LoginActivity.this, t);
	            showAlertDialog(getString(R.string.error), getString(R.string.please_try_again));
	            progressDialogInstance.dismiss();
	        }
	    };
	}

	private Callback<CreateCompanyResponse> getCompanyCallbackAfterCreate() {
	    return new Callback<CreateCompanyResponse>() {
	        @Override
	        public void onResponse(Response<CreateCompanyResponse> response) {
	            CreateCompanyResponse responseObj = response.body();
	            // The companyMy response is held by the badges callback, so the badge data can be
	            // merged into it.
	            Callback<CreateCompanyResponse> badgesCallback = getBadgesResponse(responseObj);
	            MyApplication application = (MyApplication) getApplication();
	            application.getApi()
	            	.companyCreateBadges(badgesCallback);
	        }
	        @Override
	        public void onFailure(Throwable t) {
	            // Tokens and current_user_id are blanked, so a half-finished setup does not count
	            // as signed in.
	            PreferenceHelper.put("accessToken", "");
	            PreferenceHelper.put("refreshToken", "");
	            PreferenceHelper.put("current_user_id", "");
	            ParseError.parse(LoginActivity.this, t);
	            showAlertDialog(getString(R.string.error), getString(R.string.please_try_again));
	            progressDialogInstance.dismiss();
	        }
	    };
	}

	private Callback<CreateCompanyResponse> getBadgesResponse(final CreateCompanyResponse expandResponse) {
	    return new Callback<CreateCompanyResponse>() {
	        @Override
	        public void onResponse(Response<CreateCompanyResponse> response) {
                CreateCompanyResponse badgesResponse = response.body();
                // Only badge_salt and the settings timestamp are taken from the badges response;
                // every other field comes from the companyMy response.
                expandResponse.companies.badge_salt = badgesResponse.companies.badge_salt;
                expandResponse.meta.last_updated_at.settings = badgesResponse.meta.last_updated_at.settings;

	            CompanyData.saveNewData(expandResponse.companies);
	            LastUpdatedAtData.saveNewData(expandResponse.companies, expandResponse.meta.last_updated_at);
	            Intent intent = new Intent(LoginActivity.this, ScanActivity.class);
	            // "new_company" marks this launch, in place of the "fresh_login" used by a plain
	            // login.
	            intent.putExtra("new_company", true);
	            startActivity(intent);
	            finish();
	        }
	        @Override
	        public void onFailure(Throwable t) {
	            PreferenceHelper.put("accessToken", "");
	            PreferenceHelper.put("refreshToken", "");
	            PreferenceHelper.put("current_user_id", "");
	            ParseError.parse(LoginActivity.this, t);
	            showAlertDialog(getString(R.string.error), getString(R.string.please_try_again));
	            progressDialogInstance.dismiss();
	        }
	    };
	}

	@Override
	public void onBackPressed() {
		// Back first closes whichever panel is open, and leaves the screen only when neither is
		// open.
		if (loginOpen) {
			cancelLogin();
		} else if (joinOpen) {
			cancelJoin();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Feeds the carousel an endless-looking run of pages that repeats five slides.
	 */
	private class MyPagerAdapter extends FragmentPagerAdapter {

		public MyPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		// Returns total number of pages
		@Override
		public int getCount() {
			// The 100 pages cycle through the five slides. For example, position 37 gives 37 % 5 =
			// 2, which is the barcode slide.
			return 100;
		}

		@Override
		public Fragment getItem(int position) {
			// For the non-negative positions the pager passes, position % 5 is always between 0
			// and 4, so the default branch repeats slide 0 and is not reached.
			switch (position % 5) {
				case 0:
					return FirstFragment.newInstance(
							R.drawable.startscreen_cloud,
							getResources().getString(R.string.cloud_caps),
							" ",
							getResources().getString(R.string.use_the_power_of_simpleinout)
					);

				case 1:
					return FirstFragment.newInstance(
							R.drawable.startscreen_simple,
							getResources().getString(R.string.simple_in_out),
							" ",
							getResources().getString(R.string.available_on_multiple_platforms_and_devices)
					);

				case 2:
					return FirstFragment.newInstance(
							R.drawable.startscreen_barcode,
							getResources().getString(R.string.barcode_caps),
							" ",
							getResources().getString(R.string.scan_a_badge_to_check_inout)
					);

				case 3:
					return FirstFragment.newInstance(
							R.drawable.startscreen_time,
							getResources().getString(R.string.reports_caps),
							" ",
							getResources().getString(R.string.view_detailed_information_online)
					);

				case 4:
					return FirstFragment.newInstance(
							R.drawable.startscreen_theme,
							getResources().getString(R.string.themes),
							" ",
							getResources().getString(R.string.choose_your_fav_color)
					);

				default:
					return FirstFragment.newInstance(
							R.drawable.startscreen_cloud,
							getResources().getString(R.string.cloud_caps),
							" ",
							getResources().getString(R.string.use_the_power_of_simpleinout)
					);
			}
		}
		
	}

	/**
	 * Shows a cancelable dialog with a single Back button that only dismisses it.
	 */
	public void showAlertDialog(String title, String text) {
		AlertDialog.Builder alertD = new AlertDialog.Builder(this);
		alertD.setTitle(title);
		alertD.setMessage(text);
		alertD.setCancelable(true);
		alertD.setNegativeButton(getResources().getString(R.string.back),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		AlertDialog alert = alertD.create();
		alert.show();
		// The button is fetched after show(), once the dialog has been built, and its text is
		// colored orange1.
		alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.orange1));
	}
}
