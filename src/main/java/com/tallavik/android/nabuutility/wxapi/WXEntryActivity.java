/*
 * Handles the WeChat sign-in callback: it turns the returned authorization code into a Nabu
 * account session and sends the user on to the next screen. onResume passes the current intent to
 * the WeChat API, which calls back into onResp. A non-empty code starts WeChatLoginTask, which
 * registers and fetches user data on a background thread. Its result leads to the welcome screen,
 * the WeChat link screen, or syncAccountData. That last path starts the profile and goal services,
 * fetches bands after a short delay, runs SyncAndEnterTask and finally opens the main screen.
 */
package com.tallavik.android.nabuutility.wxapi;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.tallavik.android.nabu.api.service.ServiceLocator;
import com.tallavik.android.nabu.api.callback.Callback;
import com.tallavik.android.nabu.api.models.NabuBand;
import com.tallavik.android.nabu.api.session.AccountApi;
import com.tallavik.android.nabu.base.db.NabuPrefs;
import com.tallavik.android.nabu.base.util.CommonUtils;
import com.tallavik.android.nabu.controller.models.NabuSettingsManager;
import com.tallavik.android.nabu.controller.models.PairingManager;
import com.tallavik.android.nabu.controller.services.SyncGoalService;
import com.tallavik.android.nabu.controller.services.TimeZoneChangedReportService;
import com.tallavik.android.nabu.controller.services.UserProfileService;
import com.tallavik.android.nabu.controller.utils.DeviceDataUtils;
import com.tallavik.android.nabuutility.R;
import com.tallavik.android.nabuutility.prefs.AppUtils;
import com.tallavik.android.nabuutility.views.BaseActivity;
import com.tallavik.android.nabuutility.views.DialogHelper;
import com.tallavik.android.nabuutility.views.main.ActivityMain;
import com.tallavik.android.nabuutility.views.wechat.ActivityWeChatLinkStart;
import com.tallavik.android.nabuutility.views.welcome.ActivityWelcome;
import com.tallavik.synapsesdk.AuthenticationException;
import com.tallavik.synapsesdk.CopException;
import com.tallavik.synapsesdk.InvalidTokenException;
import com.tallavik.synapsesdk.NotLoggedInException;
import com.tallavik.synapsesdk.UserDataV7;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler{

	private IWXAPI wxApi;
	private WeChatLoginTask loginTask = null;

	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.a_fullscreen_progress);
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
	}

	@Override 
	protected void onResume() {
		super.onResume();
		// Handling the intent here rather than in onCreate means a callback delivered later
		// through onNewIntent is also processed when the activity resumes.
		wxApi.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes getIntent in onResume return the newest WeChat
		// callback, not the intent that first launched the activity.
		setIntent(intent); 
	}

	@Override
	public void onReq(BaseReq req) {
		Logger.e("WeChat OAuth req: "+req.openId+" "+req.transaction);
	}

	@Override
	public void onResp(BaseResp resp) {
		// The code stays empty for every outcome except ERR_OK, so a cancel, a denial or an
		// unknown error all lead startLoginTask back to the welcome screen.
		String code = "";
		String result = "";
		switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				// Only a successful response is cast to SendAuth.Resp to read the authorization
				// code.
				code = ((SendAuth.Resp) resp).code;
				result = "WeChat OAuth result: Success";
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				result = "WeChat OAuth result: " + "Cancel by User";
				break;
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				result = "WeChat OAuth result: " + "Auth denied";
				break;
			default:
				result = "WeChat OAuth result: " + "Unknown Error";
				break;
		}
		Logger.e(result);
		startLoginTask(code);
	}

	private void startLoginTask(String code){
		if(TextUtils.isEmpty(code)){
			returnToWelcome();
		}else {
			loginTask = new WeChatLoginTask();
			loginTask.execute(code);
		}
	}

	private void syncAccountData() {
		// This clears the WECHAT_LOGIN flag that WeChatLoginTask set to true just before calling
		// this method on the verified-login path.
		NabuPrefs.setBoolean(this, "WECHAT_LOGIN", false);
		startService(new Intent(this, UserProfileService.class));
		startService(new Intent(this, SyncGoalService.class));

		// The Runnable is posted with a 7 millisecond delay on the thread that created the
		// Handler, so the time-zone report and band fetch run after the current call returns.
		new Handler().postDelayed(
			new Runnable() {
				@Override
				public void run() {
					String lastTimeZone = NabuPrefs.getString2(WXEntryActivity.this, "LAST_TIME_ZONE_REPORTED");
					boolean timeZoneChanged = NabuPrefs.getBoolean2(WXEntryActivity.this, "IS_TIME_ZONE_CHANGED");

					if (TextUtils.isEmpty(lastTimeZone) || timeZoneChanged) {//first time call(account+zone) or zone changed
						Intent intent = new Intent(WXEntryActivity.this, TimeZoneChangedReportService.class);
						startService(intent);
					}

					// Both callbacks go on to SyncAndEnterTask, so a failed band fetch still
					// reaches the main screen; only a successful fetch saves the bands locally.
					apiCache.getBandDetailsRequest().fetchBandDetails(WXEntryActivity.this, new Callback<NabuBand[]>() {
						@Override
						public void onSuccess(NabuBand[] response) {
							Logger.d("Get device list from server");
							DeviceDataUtils.saveBands(WXEntryActivity.this, response);
							new SyncAndEnterTask().execute();
						}

						@Override
						public void onError(String msg) {
							Logger.d(msg);
							new SyncAndEnterTask().execute();
						}
					});
				}
			},7
		);
	}

	private void openMainScreen() {
		NabuSettingsManager.getInstance().startSettingsService(this);

		// The sync alarm is scheduled only when at least one device is paired; with zero paired
		// devices any existing alarm is cancelled instead.
		int pairedDevicesCount = PairingManager.getInstance().getPairedDevices(this).size();
		if (pairedDevicesCount > 0)
		{
			AppUtils.scheduleSyncAlarm(this);
		}
		else
		{
			AppUtils.cancelSyncAlarm(this);
		}

		Intent i = new Intent(this, ActivityMain.class);
		startActivity(i);
		finish();
	}

	@Override
	public void onBackPressed() {
		// A cancelled AsyncTask does not run onPostExecute, so a pending login cannot open another
		// screen after the user leaves.
		if (loginTask != null)
			loginTask.cancel(true);

		returnToWelcome();
		super.onBackPressed();
	}

	private void returnToWelcome(){
		Toast.makeText(
			WXEntryActivity.this,R.string.wechat_login_not_successful,Toast.LENGTH_LONG
		).show();
		Intent intent = new Intent(WXEntryActivity.this, ActivityWelcome.class);
		// With CLEAR_TOP, if the welcome screen is already in the task, the activities above it
		// are removed instead of a second copy being stacked.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private class SyncAndEnterTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Any exception from the server sync is only printed, so onPostExecute always goes on
			// to open the main screen.
			try {
				DeviceDataUtils.syncWithServer(WXEntryActivity.this);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			openMainScreen();
			super.onPostExecute(aVoid);
		}
	}

	private class WeChatLoginTask extends AsyncTask<String, Void, UserDataV7> {
		AccountApi nabuApi;

		@Override
		protected void onPreExecute() {
			// The account API is fetched on the main thread before doInBackground uses it.
			nabuApi = ServiceLocator.getInstance().getAccountApi();
			super.onPreExecute();
		}

		@Override
		protected UserDataV7 doInBackground(String... code) {
			// Without a network connection, no request is made and the task returns null, which
			// onPostExecute treats as a failed login.
			if(!CommonUtils.isNetworkConnected(WXEntryActivity.this)){
				DialogHelper.showMessage(WXEntryActivity.this, 
				WXEntryActivity.this.getString(R.string.no_network_connection));
			}else {
				try {
					// code[0] is the authorization code from onResp. User data is fetched only if
					// registration does not throw, and any caught exception leads to the final
					// null return.
					nabuApi.register(WXEntryActivity.this, "1", code[0], "wechat", "1", "Nabu");
					try {
						UserDataV7 userData = nabuApi.getUserData(WXEntryActivity.this);
						return userData;
					} catch (NotLoggedInException e) {
						e.printStackTrace();
					} catch (CopException e) {
						e.printStackTrace();
					} catch (InvalidTokenException e) {
						e.printStackTrace();
					}
				} catch (AuthenticationException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(UserDataV7 user) {
			super.onPostExecute(user);
			String uuid = "";
			if(nabuApi.isGuest(WXEntryActivity.this)){
				uuid = nabuApi.getSessionToken(WXEntryActivity.this);
			}

			if(user == null || TextUtils.isEmpty(uuid)){
				returnToWelcome();
			}else {
				NabuPrefs.setBoolean(WXEntryActivity.this, "WECHAT_LOGIN", true);
				NabuPrefs.setString(WXEntryActivity.this, "USER_UUID", uuid);
				// A uuid that differs from the last stored one, ignoring case, means a different
				// account, so the previous account's paired devices are cleared before the new
				// user data is stored.
				if (!uuid.equalsIgnoreCase(NabuPrefs.getString2(WXEntryActivity.this, "LAST_USER_UUID"))) {
					NabuPrefs.setString(WXEntryActivity.this, "LAST_USER_UUID", uuid);
					PairingManager.getInstance().clearAll(WXEntryActivity.this);
					PairingManager.getInstance().getPairedDevices(WXEntryActivity.this).clear();
				}

				PairingManager.getInstance().setUserData(WXEntryActivity.this, user);
				// An account that fails hasVerifiedLogin is sent to the WeChat link screen and
				// skips the account sync entirely.
				if (!AppUtils.hasVerifiedLogin(user)) {
					Intent intent = new Intent(WXEntryActivity.this, ActivityWeChatLinkStart.class);
					WXEntryActivity.this.startActivity(intent);
					WXEntryActivity.this.finish();
				} else {
					syncAccountData();
				}
			}
		}
	}
}
