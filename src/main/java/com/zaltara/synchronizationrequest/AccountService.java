/*
 * Exposes an account authenticator to the Android account framework as a bound service. onCreate
 * builds one Authenticator around the service context, and onBind hands its binder to
 * AccountManager, which then calls the authenticator's methods. Adding an account never creates it
 * here: it returns an intent that opens SetupRegisterActivity. getAuthToken returns a cached
 * token, or one got from the server with the stored password, and otherwise returns an intent that
 * re-prompts for credentials. Other operations throw UnsupportedOperationException, except
 * confirmCredentials, which returns null.
 */
package com.zaltara.synchronizationrequest;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.zaltara.setup.SetupRegisterActivity;

import org.json.JSONObject;

public class AccountService extends Service {
	/**
	 * Set in onCreate, which runs before onBind, so onBind can use it without a null check.
	 */
	private Authenticator mAuthenticator;


	@Override
    public void onCreate() {
        mAuthenticator = new Authenticator(this);
    }

	@Override
	public IBinder onBind(Intent intent) {
		// AccountManager reaches every Authenticator method through this binder.
		return mAuthenticator.getIBinder();
	}

	@Override
	public void onDestroy() {

	}

	public class Authenticator extends AbstractAccountAuthenticator {
		/**
		 * The service itself; used to build intents and to get AccountManager and the default
		 * shared preferences.
		 */
		protected Context mContext;

		public Authenticator(Context context) {
			super(context);
			mContext = context;
		}

		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response,
				String accountType) {
			throw new UnsupportedOperationException();
		}

		// It is called to add the account in the AccountManager
		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response,
				String accountType, String authTokenType,
				String[] requiredFeatures, Bundle options)
				throws NetworkErrorException {
			// The bundle carries only KEY_INTENT, so AccountManager starts the activity, and that
			// activity finishes adding the account. ARG_IS_ADDING_NEW_ACCOUNT is true here and
			// false in the re-prompt from getAuthToken, which lets the activity tell the two cases
			// apart.
			Bundle reply = new Bundle();
			Intent i = new Intent(mContext, SetupRegisterActivity.class);
			i.putExtra(SetupRegisterActivity.ARG_ACCOUNT_TYPE, accountType);
			i.putExtra(SetupRegisterActivity.ARG_AUTH_TYPE, authTokenType);
			i.putExtra(SetupRegisterActivity.ARG_IS_ADDING_NEW_ACCOUNT, true);
			// Passing the response lets the activity report its result back to the AccountManager
			// call that is waiting.
			i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
			reply.putParcelable(AccountManager.KEY_INTENT, i);
			return reply;
		}

		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response,
				Account account, Bundle options) throws NetworkErrorException {
			return null;
		}

		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response,
				Account account, String authTokenType, Bundle options)
				throws NetworkErrorException {

			final AccountManager am = AccountManager.get(mContext);

			// Reads only the cached token, with no network call; it is null when none is cached.
			String authToken = am.peekAuthToken(account, authTokenType);

			if (TextUtils.isEmpty(authToken)) {
				final String password = am.getPassword(account);
				// With no cached token, a stored password asks the server for one; no answer falls
				// through to the re-prompt below.
				if (password != null) {
					// The server address comes from the "url_consuman" preference, falling back to
					// a built-in default.
					String url = PreferenceManager.getDefaultSharedPreferences(mContext).getString("url_consuman", "http://sync-server.example");
					// The login name is the account's "userName" user data, not account.name.
					// optString gives "" when "access_token" is absent, and the isEmpty check
					// below treats that the same as no token.
					JSONObject result = new SyncLogin(url, mContext).ValidateToken(am.getUserData(account, "userName"), password);
					if (result != null)
						authToken = result.optString("access_token");
				}
			}
			// If we get an authToken - we return it
			if (!TextUtils.isEmpty(authToken)) {
				// A bundle holding KEY_AUTHTOKEN is handed to the caller as the result, so no
				// activity is shown.
				final Bundle result = new Bundle();
				result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
				result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
				result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
				return result;
			}

			// If we get here, then we couldn't access the user's password - so
			// we
			// need to re-prompt them for their credentials. We do that by
			// creating
			// an intent to display our SetupRegisterActivity.
			final Intent intent = new Intent(mContext,SetupRegisterActivity.class);
			// Account name and type go with the intent so the activity can re-prompt for this
			// existing account.
			intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,response);
			intent.putExtra(SetupRegisterActivity.ARG_IS_ADDING_NEW_ACCOUNT,false);

			intent.putExtra(SetupRegisterActivity.ARG_ACCOUNT_NAME,
					account.name);
			intent.putExtra(SetupRegisterActivity.ARG_ACCOUNT_TYPE,
					account.type);
			intent.putExtra(SetupRegisterActivity.ARG_AUTH_TYPE,
					authTokenType);

			final Bundle bundle = new Bundle();
			bundle.putParcelable(AccountManager.KEY_INTENT, intent);
			return bundle;
		}

		@Override
		public String getAuthTokenLabel(String authTokenType) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response,
				Account account, String authTokenType, Bundle options)
				throws NetworkErrorException {
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response,
				Account account, String[] features) throws NetworkErrorException {
			throw new UnsupportedOperationException();
		}
	}

	
}
