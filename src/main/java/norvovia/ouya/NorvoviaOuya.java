/*
 * Activity that sets up a GameRenderer subclass with gamepad key maps and feeds controller keys
 * and left sticks into Renderer. It also runs in-app purchases through the tv.ouya.console.api
 * library. refreshStore clears all unlock state and sends three requests, and their listeners
 * refill the static products list and the achievement flags. purchase only proceeds once products
 * has arrived and developerKey has at least four characters; otherwise it refreshes and returns
 * false. The four static listeners are assigned in onCreate, just before its own refreshStore
 * call.
 */
package norvovia.ouya;

import app.archive.Achievement;
import game.AiBehavior;
import game.Billing;
import game.Renderer;
import norvovia.android.GameRenderer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import tv.ouya.console.api.Product;
import tv.ouya.console.api.Purchasable;
import tv.ouya.console.api.d;
import tv.ouya.console.api.g;
import tv.ouya.console.api.w;

public class NorvoviaOuya extends Activity {
	/**
	 * Listener objects of library type w, created in onCreate and handed to each request; they
	 * stay null until onCreate runs.
	 */
	private static w productListListener;

	private static w purchaseListener;
	private static w receiptListener;
	private static w restoreListener;
	/**
	 * Must have at least four characters before purchase or isNetworkConnected will proceed; a
	 * shorter value makes both call refreshStore and return false.
	 */
	public static String developerKey = "00";
	/**
	 * Static and replaced on every onCreate, so it holds the engine of the most recently created
	 * activity.
	 */
	public static OuyaEngine engine;

	/**
	 * Fixed-size list of fourteen Purchasable items, one per achievement key, sent with each
	 * product-list request by refreshStore.
	 */
	private static final List purchasables = Arrays.asList(new Purchasable[] {
		new Purchasable(Achievement.arcadeCredit.key),
		new Purchasable(Achievement.bossCedit.key),
		new Purchasable(Achievement.cedit.key),
		new Purchasable(Achievement.unlockDuke.key),
		new Purchasable(Achievement.unlockAlp.key),
		new Purchasable(Achievement.unlockRungard.key),
		new Purchasable(Achievement.unlockNagashapa.key),
		new Purchasable(Achievement.unlockJaman.key),
		new Purchasable(Achievement.unlockMirei.key),
		new Purchasable(Achievement.supportShadow.key),
		new Purchasable(Achievement.supportApollo.key),
		new Purchasable(Achievement.supportDemonic.key),
		new Purchasable(Achievement.supportAngelic.key),
		new Purchasable(Achievement.supportUltimate.key)
	});
	
	/**
	 * Raw list of Product objects set by ProductListListener; it is null until a list arrives and
	 * is reset to null when that request fails.
	 */
	static List products;
	
	/**
	 * Returns true only when the call carrying purchaseListener did not throw, not when a purchase
	 * completed. A missing product list or a short key triggers a full refresh, so a later call
	 * can succeed once the list has arrived.
	 */
	public static boolean purchase(Achievement aid) {
		if(products == null || developerKey.length() < 4) {
			refreshStore();
			return false;
		}
		// Products are matched by key; a key absent from the list returns false without any
		// refresh.
		for(Product p : (List<Product>) products) {
			if(p.a().equals(aid.key)) {
				try {
	                // The Purchasable is rebuilt from the matched product's key, which equals
	                // aid.key at this point.
	                Purchasable purchasable = new Purchasable(p.a());
	                g.a().a(GameRenderer.activity, purchasable, purchaseListener);
	                return true;
	            } catch (Exception e) {
	            	return false;
	            }
			}
		}
		return false;
	}

	/**
	 * Reads the raw resource R.raw.key into an array sized by available(), using one read call.
	 * Returns null if opening or reading throws, and onCreate stores that null in the settings
	 * bundle unchanged.
	 */
	private byte[] readPublicKey() {
		InputStream is = null;
		byte[] decodedKey = null;

		try {
			is = this.getResources().openRawResource(R.raw.key);
			decodedKey = new byte[is.available()];
			is.read(decodedKey);
			is.close();
		} catch (Exception e) {
			Log.e("PublicKey", "Unable to create encryption key", e);
			decodedKey = null;
		}
		return decodedKey;
	}

	/**
	 * Sets Renderer.hasOverlay and clears quantity, selected and unlocked on every unlock before
	 * sending the requests. Replies restore them: ProductListListener sets unlocked, and
	 * ReceiptListener sets selected and quantity and clears hasOverlay when a receipt matches.
	 */
	private static void refreshStore() {
		Renderer.hasOverlay = true;
		for (Achievement a : Achievement.allUnlocks) {
			a.quantity = 0;
			a.selected = false;
			a.unlocked = false;
		}
		g.a().a(GameRenderer.activity, purchasables, productListListener);
		g.a().a(GameRenderer.activity, receiptListener);
		g.a().b(GameRenderer.activity, restoreListener);
	}

	/**
	 * True when any network reports CONNECTED and developerKey has at least four characters. A
	 * connected network with a short key triggers refreshStore and returns false. No connection,
	 * including a null array from getAllNetworkInfo, returns false without a refresh.
	 */
	final boolean isNetworkConnected() {
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] infos = conMgr.getAllNetworkInfo();
		if (infos != null) {
			for (NetworkInfo info : infos) {
				if (info.getState() == NetworkInfo.State.CONNECTED) {
					if(developerKey.length() < 4) {
						refreshStore();
						return false;
					}
					return true;
				}
			}
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		g.a().a(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle settings = new Bundle();
		settings.putString("tv.ouya.developer_id", "YOUR_OUYA_DEVELOPER_ID");
		// If readPublicKey failed, null is stored under this key as is.
		settings.putByteArray("tv.ouya.developer_public_key", readPublicKey());
		g.a().a(this, settings);
		super.onCreate(savedInstanceState);

		engine = new OuyaEngine();
		Renderer.screenWidth = 960;
		Renderer.screenHeight = 540;
		engine.initRenderer(this, engine, 6);
		Renderer.setFlags2("CO");
		
		// d.b is used below to turn a device id into a player number, after this call on the
		// activity.
		d.a(this);
		
		// Eighteen labels; the empty strings mark slots that have no description.
		Renderer.buttonDescriptions = new String[]{
			"", "", "Left", "Right", "Jump", "Crouch",
			"(SL) Slash", "(BS) Big Slash", "(K) Kick", "(PW) Throw",
			"Recovery", "Taunt",
			"Meditate", "Options",
			"Pause/Chat", "", "", ""
		};
		
		// Four key-map slots, one per controller, in the same order as the rows of maskA.
		Renderer.keyboardNames = new String[] { "1", "2", "3", "4"};
		Renderer.keyboardIds = new String[] { "OUYA1", "OUYA2", "OUYA3", "OUYA4" };
		// Four identical rows of fourteen key codes, one row per map slot; position 0 of each row
		// holds KEYCODE_UNKNOWN.
		Renderer.maskA = new int[][]{
			// P1 KEYBOARD MAPPing
			{
				KeyEvent.KEYCODE_UNKNOWN,			//0 --- N/A
				KeyEvent.KEYCODE_BUTTON_X,			//1 --- BUTTON_X
				KeyEvent.KEYCODE_BUTTON_A,			//2 --- BUTTON_A
				KeyEvent.KEYCODE_BUTTON_Y,			//3 --- BUTTON_Y
				KeyEvent.KEYCODE_BUTTON_B,			//4 --- BUTTON_B
				KeyEvent.KEYCODE_DPAD_LEFT,			//5 --- LEFT
				KeyEvent.KEYCODE_DPAD_RIGHT,			//6 --- RIGHT
				KeyEvent.KEYCODE_DPAD_UP,			//7 --- UP
				KeyEvent.KEYCODE_DPAD_DOWN,			//8 --- DOWN
				KeyEvent.KEYCODE_BUTTON_L1,			//9 --- BUTTON_L1
				KeyEvent.KEYCODE_BUTTON_R1,    		//10 --- BUTTON_R1
				KeyEvent.KEYCODE_BUTTON_R2, 		//11 --- BUTTON_R2
				KeyEvent.KEYCODE_BUTTON_L2,			//12 --- BUTTON_L2
				KeyEvent.KEYCODE_MENU,				//13 --- MENU
			},
			{
				KeyEvent.KEYCODE_UNKNOWN,			//0 --- N/A
				KeyEvent.KEYCODE_BUTTON_X,			//1 --- BUTTON_X
				KeyEvent.KEYCODE_BUTTON_A,			//2 --- BUTTON_A
				KeyEvent.KEYCODE_BUTTON_Y,			//3 --- BUTTON_Y
				KeyEvent.KEYCODE_BUTTON_B,			//4 --- BUTTON_B
				KeyEvent.KEYCODE_DPAD_LEFT,			//5 --- LEFT
				KeyEvent.KEYCODE_DPAD_RIGHT,			//6 --- RIGHT
				KeyEvent.KEYCODE_DPAD_UP,			//7 --- UP
				KeyEvent.KEYCODE_DPAD_DOWN,			//8 --- DOWN
				KeyEvent.KEYCODE_BUTTON_L1,			//9 --- BUTTON_L1
				KeyEvent.KEYCODE_BUTTON_R1,    		//10 --- BUTTON_R1
				KeyEvent.KEYCODE_BUTTON_R2, 		//11 --- BUTTON_R2
				KeyEvent.KEYCODE_BUTTON_L2,			//12 --- BUTTON_L2
				KeyEvent.KEYCODE_MENU,				//13 --- MENU
			},
			{
				KeyEvent.KEYCODE_UNKNOWN,			//0 --- N/A
				KeyEvent.KEYCODE_BUTTON_X,			//1 --- BUTTON_X
				KeyEvent.KEYCODE_BUTTON_A,			//2 --- BUTTON_A
				KeyEvent.KEYCODE_BUTTON_Y,			//3 --- BUTTON_Y
				KeyEvent.KEYCODE_BUTTON_B,			//4 --- BUTTON_B
				KeyEvent.KEYCODE_DPAD_LEFT,			//5 --- LEFT
				KeyEvent.KEYCODE_DPAD_RIGHT,			//6 --- RIGHT
				KeyEvent.KEYCODE_DPAD_UP,			//7 --- UP
				KeyEvent.KEYCODE_DPAD_DOWN,			//8 --- DOWN
				KeyEvent.KEYCODE_BUTTON_L1,			//9 --- BUTTON_L1
				KeyEvent.KEYCODE_BUTTON_R1,    		//10 --- BUTTON_R1
				KeyEvent.KEYCODE_BUTTON_R2, 		//11 --- BUTTON_R2
				KeyEvent.KEYCODE_BUTTON_L2,			//12 --- BUTTON_L2
				KeyEvent.KEYCODE_MENU,				//13 --- MENU
			}, {
				KeyEvent.KEYCODE_UNKNOWN,			//0 --- N/A
				KeyEvent.KEYCODE_BUTTON_X,			//1 --- BUTTON_X
				KeyEvent.KEYCODE_BUTTON_A,			//2 --- BUTTON_A
				KeyEvent.KEYCODE_BUTTON_Y,			//3 --- BUTTON_Y
				KeyEvent.KEYCODE_BUTTON_B,			//4 --- BUTTON_B
				KeyEvent.KEYCODE_DPAD_LEFT,			//5 --- LEFT
				KeyEvent.KEYCODE_DPAD_RIGHT,			//6 --- RIGHT
				KeyEvent.KEYCODE_DPAD_UP,			//7 --- UP
				KeyEvent.KEYCODE_DPAD_DOWN,			//8 --- DOWN
				KeyEvent.KEYCODE_BUTTON_L1,			//9 --- BUTTON_L1
				KeyEvent.KEYCODE_BUTTON_R1,    		//10 --- BUTTON_R1
				KeyEvent.KEYCODE_BUTTON_R2, 		//11 --- BUTTON_R2
				KeyEvent.KEYCODE_BUTTON_L2,			//12 --- BUTTON_L2
				KeyEvent.KEYCODE_MENU,				//13 --- MENU
			}
		};
		
		Renderer.buttonRects = new float[][]{
				{25F, 70F, 50F, 10F}, 
				{251F, 68F, 70F, 10F}, 
				{251F, 58F, 70F, 10F}, 
				{251F, 38F, 70F, 10F}, 
				{251F, 48F, 70F, 10F}, 
				{50F, 8F, 50F, 10F}, 
				{255F, 2F, 40F, 10F}, 
				{140F, 15F, 50F, 10F}, 
				{252F, 25F, 40F, 10F}, 
				{170F, 121F, 50F, 10F}, 
				{251F, 85F, 50F, 10F}
		};
		// Eleven entries: 0 first, then the eight face and shoulder buttons and Menu, with -1
		// last.
		Renderer.defaultKeyCodes = new int[]{
				0, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B,
				KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y,
				KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1,
				KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_BUTTON_R2,
				KeyEvent.KEYCODE_MENU, -1
		};
		Renderer.keyLeft = KeyEvent.KEYCODE_DPAD_LEFT;
		Renderer.keyRight =  KeyEvent.KEYCODE_DPAD_RIGHT;
		Renderer.keyUp =  KeyEvent.KEYCODE_DPAD_UP;
		Renderer.keyDown = KeyEvent.KEYCODE_DPAD_DOWN;
		Renderer.keyA = KeyEvent.KEYCODE_BUTTON_A;
		Renderer.keyB = KeyEvent.KEYCODE_BUTTON_B;
		Renderer.keyX = KeyEvent.KEYCODE_BUTTON_X;
		Renderer.keyY =  KeyEvent.KEYCODE_BUTTON_Y;
		Renderer.keyL1 = KeyEvent.KEYCODE_BUTTON_L1;
		Renderer.keyR1 = KeyEvent.KEYCODE_BUTTON_R1;
		// Back is mapped to the left stick click, not to a face button.
		Renderer.keyBack = KeyEvent.KEYCODE_BUTTON_THUMBL;
		Renderer.keyR2 = KeyEvent.KEYCODE_BUTTON_R2;
		Renderer.keyL2 = KeyEvent.KEYCODE_BUTTON_L2;
		Renderer.keyMenu = KeyEvent.KEYCODE_MENU;
		// Order matches Renderer.keyCodes. So keyA shows as "O Button", keyB as "A
		// Button", and keyX as "U Button".
		Renderer.buttonNames = new String[]{
				"D-Pad Left", "D-Pad Right", "D-Pad Up", "D-Pad Down",
				"O Button", "A Button", "U Button", "Y Button", 
				"L1", "L2", "R1",
				"R2", "L3",
				"OUYA Button"
		};
		
		Renderer.activePlayer = 0;
		// Two players matches onGenericMotionEvent, which accepts stick input only for players 0
		// and 1.
		Renderer.playerCount = 2;
		Renderer.keyLabels = new String[]{
			null, "ouya_o", "ouya_a", "ouya_u", "ouya_y", "ouya_dpad_left", "ouya_dpad_right"
		};
		// Six color arrays from Renderer's named colors, with white used twice.
		Renderer.scratchPoints = new float[][]{ Renderer.colorGreen, Renderer.colorRed, Renderer.colorOrange, Renderer.colorCyan, Renderer.colorWhite, Renderer.colorWhite };
		Renderer.shortLabels = new String[]{"", "O", "A", "U", "Y", "LEFT", "RIGHT", "UP", "DOWN"};
		// Both labels match entries in buttonNames above.
		Renderer.escLabel = "A Button";
		Renderer.spaceLabel = "L2";
		// maskB gets its own copy of each maskA row, so changing one map leaves the other alone.
		// Its row count is fixed at four and its width comes from maskA row 0, so maskA must have
		// at most four rows, none longer than that.
		Renderer.maskB = new int[4][Renderer.maskA[0].length];
		for(int i = 0; i < Renderer.maskA.length; i++) {
			System.arraycopy(Renderer.maskA[i], 0, Renderer.maskB[i], 0, Renderer.maskA[i].length);
		}
		
		// The listeners must exist before refreshStore, which passes them to its requests.
		productListListener = new ProductListListener(this);
		purchaseListener = new PurchaseListener(this);
		receiptListener = new ReceiptListener(this);
		restoreListener = new GamerInfoListener(this);
		refreshStore();
		Log.v("ACTIVITY", "onCreate");
	}

	@Override
	protected void onDestroy() {
		g.a().b();
		super.onDestroy();
		GameRenderer.exitGame();
	}

	@Override //gamepad support, handle joysticks
	public boolean onGenericMotionEvent(MotionEvent event) {
		// Every joystick-class event returns true, even from a device with no accepted player, so
		// none of them reaches the default handling.
		if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
			int playerNum = d.b(event.getDeviceId());
			// Only players 0 and 1 get stick input; any other d.b result is ignored.
			if (playerNum >= 0 && playerNum < 2) {
				// process the joysticks for this device
				float lx = event.getAxisValue(MotionEvent.AXIS_X);
				float ly = event.getAxisValue(MotionEvent.AXIS_Y);
				// strength is the squared length of the stick vector, so the dead zone has radius
				// 0.25. For example, lx 0.2 and ly 0.1 give 0.05 and both axes become 0, while lx
				// 0.3 alone gives 0.09 and passes unchanged.
				float strength = ((lx*lx)+(ly*ly));
				if (strength < 0.0625f) {
					lx = 0;
					ly = 0;
				}
				Renderer.setAxis(playerNum, lx, ly);
			}
			return true;
		}

		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		
		// While AI text is pending, every key press is swallowed.
		if(AiBehavior.hasPendingText){
			return true;
		}
		
		// In text-input mode only B, L1 and R1 are acted on: B runs ShutdownRunnable on the UI
		// thread, and L1 and R1 move the keyboard cursor with 5 and 6. Any other key goes to the
		// default handling.
		if(GameRenderer.textInputMode != 0) {
			if(keyCode == KeyEvent.KEYCODE_BUTTON_B) {
				runOnUiThread(new ShutdownRunnable(this));
			} else if(keyCode == KeyEvent.KEYCODE_BUTTON_L1) {
				Renderer.moveKeyboardCursor(5);
			} else if(keyCode == KeyEvent.KEYCODE_BUTTON_R1) {
				Renderer.moveKeyboardCursor(6);
			} else {
				return super.onKeyDown(keyCode, event) || handled;
			}
		} else {
			// While Billing.focusIndex is negative, L2 and Menu send commands -13 and -12 instead
			// of being mapped as buttons.
			if(Billing.focusIndex < 0) {
				if(keyCode == KeyEvent.KEYCODE_BUTTON_L2) {
					Renderer.pressAction(0, -13);
					return true;
				} else if(keyCode == KeyEvent.KEYCODE_MENU) {
					Renderer.pressAction(0, -12);
					return true;
				}
			}

			// setPressed gets the controller's player number from d.b; when it rejects the key,
			// the default handling decides the result.
			if(Renderer.setPressed(keyCode, d.b(event.getDeviceId()), true)) {
				handled = true;
			} else {
				return super.onKeyDown(keyCode, event) || handled;
			}
		}
		return true;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false;
		if(GameRenderer.textInputMode != 0) {
			// In text-input mode the release always goes to player 0. B, L1 and R1 then return
			// true, and any other key reaches the final return with handled still false.
			Renderer.setPressed(keyCode, 0, false);
			if(keyCode == KeyEvent.KEYCODE_BUTTON_B || keyCode == KeyEvent.KEYCODE_BUTTON_L1 || keyCode == KeyEvent.KEYCODE_BUTTON_R1) {
				return true;
			}
		} else if(Renderer.setPressed(keyCode, d.b(event.getDeviceId()), false)) {
			handled = true;
		} else {
			return super.onKeyUp(keyCode, event) || handled;
		}
		return handled || super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onPause() {
		// The GL view is hidden before the default pause; onWindowFocusChanged shows it again, not
		// onResume.
		GameRenderer.surfaceView.setVisibility(View.GONE);
		super.onPause();
		GameRenderer.pauseAudio();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		GameRenderer.resumeAudio();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	    if(hasFocus)
	    	if(GameRenderer.surfaceView.getVisibility() == View.GONE)
	    		GameRenderer.surfaceView.setVisibility(View.VISIBLE);
	}
	}
