package com.valtara.bloomchina;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.valtara.bloomchina.activities.MobileVerifyActivity;
import com.valtara.bloomchina.application.BloomChinaApplication;
import com.valtara.bloomchina.http.API;
import com.loopj.android.http.AsyncHttpClient;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** What the tests share: waiting for the shop server's answers, the phone's side of the SMS, and logging in. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Runs the main looper until the condition holds; the server's answers arrive there. Fails after 10 s. */
	public static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out waiting");
	}

	/** The latest SMS code the server sent to the number, as the phone would read it; null when none. */
	public static String lastCode(String phoneNumber) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL("http://api.example/outbox?phoneNumber=" + phoneNumber)
					.openConnection();
			if (connection.getResponseCode() != 200) {
				return null;
			}
			try (InputStream in = connection.getInputStream()) {
				return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("code");
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the action with the app's requests failing at once, as with the network down (its client gets a closed port). */
	public static void offline(Runnable action) {
		AsyncHttpClient down = new AsyncHttpClient(1, 1);
		down.setMaxRetriesAndTimeout(0, 0);
		withClient(down, () -> {
			action.run();
			return null;
		});
	}

	/** Runs the action with the given client in place of the app's shared one; what the action gives. */
	public static <T> T withClient(AsyncHttpClient client, Supplier<T> action) {
		try {
			Field field = API.class.getDeclaredField("client");
			field.setAccessible(true);
			Object online = field.get(null);
			field.set(null, client);
			try {
				return action.get();
			} finally {
				field.set(null, online);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Logs in through the app's own login screen, with the code from the server's outbox. */
	public static void logIn(String phoneNumber) {
		ActivityController<MobileVerifyActivity> controller = Robolectric.buildActivity(MobileVerifyActivity.class).setup();
		MobileVerifyActivity activity = controller.get();
		((EditText) activity.findViewById(R.id.edit_phone_number)).setText(phoneNumber);
		String before = lastCode(phoneNumber);
		activity.findViewById(R.id.btn_send_verify_code).performClick();
		waitFor(() -> lastCode(phoneNumber) != null && !lastCode(phoneNumber).equals(before));
		((EditText) activity.findViewById(R.id.edit_verify_code)).setText(lastCode(phoneNumber));
		((Button) activity.findViewById(R.id.btn_do_verify)).performClick();
		waitFor(activity::isFinishing);
		controller.destroy();
		if (BloomChinaApplication.currentUser.getAccess_token().isEmpty()) {
			throw new AssertionError("not logged in");
		}
	}
}
