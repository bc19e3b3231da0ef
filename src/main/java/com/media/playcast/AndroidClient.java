/*
 * Runs a game-streaming client as an Android activity, moving the screen through full-screen
 * overlays until a native session streams video onto the layout's surface. Each resume re-runs
 * processApplicationLogic, which checks in order: service readiness, subscription sync, a
 * downloaded or downloading update, an update check and an offered update, and only then starts a
 * session over Ethernet. Callbacks from the native session and the service post messages to
 * sessionMessageHandler, and handleMessage swaps overlays from there. While the QoS overlay is on
 * top, input from attached gamepads goes to native code. At other times gamepad confirm and cancel
 * answer the selection overlay, and anything left over is passed on as normal key events.
 */
package com.media.playcast;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.input.InputManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.media.playcast.OUYA.BAA.R;
import com.media.playcast.hardware.HardwareSpeciator;
import com.media.playcast.hardware.HardwareSpeciatorFactory;
import com.media.playcast.platform.PlatformSpeciator;
import com.media.playcast.platform.PlatformSpeciatorFactory;
import com.media.playcast.service.ServiceSpeciator;
import com.media.playcast.service.ServiceSpeciatorFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NamedNodeMap;

/**
 * Implements the input-device, handler and service listener interfaces itself, so this one
 * instance is what gets registered with InputManager, wrapped by the session Handler and handed to
 * the service factory.
 */
public class AndroidClient extends Activity implements InputManager.InputDeviceListener, Handler.Callback, ServiceSpeciator.ServiceListener, ServiceSpeciator.SubscriptionListener, ServiceSpeciator.UpdateListener
{
  /**
   * Message codes for sessionMessageHandler, dispatched in handleMessage; the on* methods near the
   * end post most of them, while the tap codes 22 to 24 are posted only by dispatchTouchEvent and
   * handleMessage itself.
   */
  private static final int MESSAGE_HANDLE_ERROR = 1;
  private static final int MESSAGE_EXIT_SESSION = 2;
  private static final int MESSAGE_VIDEO_AVAILABLE = 0;
  private static final int MESSAGE_PURCHASE_REQUEST = 4;
  private static final int MESSAGE_USER_MESSAGE = 7;
  private static final int MESSAGE_FIRST_FRAME_DISPLAYED = 8;
  private static final int MESSAGE_QOS_SCORE = 9;
  private static final int MESSAGE_DISPLAY_CALIBRATION = 10;
  private static final int MESSAGE_PLATFORM_READY = 11;
  private static final int MESSAGE_OUYA_TAP = 22;
  private static final int MESSAGE_OUYA_DOUBLETAP = 23;
  private static final int MESSAGE_OUYABUTTONSIM_UP = 24;
  /**
   * Compared in dispatchKeyEvent with getDescriptor of each key's device to switch which buttons
   * count as confirm and cancel.
   */
  private static final String GAMEPAD_DESCRIPTOR_PLAYCAST_WIRED = "6e8b6bbe148ce6089b9693568300ec6b3bd67de5";
  /**
   * Milliseconds a first touch-pad tap waits for a second one before it becomes a start press; one
   * sixth of it, 300 / 6 = 50 ms, is how long a synthesized press is held before its release
   * message.
   */
  private static final int OUYA_DOUBLETAP_INTERVAL = 300;

  /**
   * Choices offered by the selection overlay; message is the text shown after "to", and positive
   * decides whether a single-choice overlay binds it to the confirm (A) button or to the cancel
   * (B) button.
   */
  private enum USER_SELECTION
  {
    CONTINUE("continue", true),
    SKIP_UPDATE("skip update", false),
    
    DOWNLOAD_UPDATE("download", true),
    
    RETRY_SESSION("try again", true),
    RESTART_SESSION("play again", true),
    CONTINUE_TRIAL("continue trial", false),
    /**
     * QUIT and FINISH share a label but act differently in dispatchKeyEvent: QUIT lets the key go
     * on as a back key, while FINISH calls finish() directly.
     */
    QUIT("exit", false),
    FINISH("exit", false);
    
    USER_SELECTION(String message, boolean positive) { this.message = message; this.positive = positive; }
    
    public final String message;
    public final boolean positive;
  }

  /**
   * Record kept per attached gamepad in inputDeviceMap: source is the index returned by native
   * attachGamepad, and dataMap maps each MotionEvent axis the device reports to its raw range and
   * last sent value.
   */
  private static class InputDescriptor
  {
    public static class Data
    {
      public int axisId;
      public float axisMin;
      public float axisRange;
      /**
       * Last scaled value in 0..GAMEPAD_AXIS_RANGE sent to native code for this axis, used to send
       * only changes.
       */
      public int axisState;
    }
    
    public int source;
    public Hashtable<Integer, Data> dataMap;
    
    public InputDescriptor() { dataMap = new Hashtable<Integer, Data>(); }
  }
  
  private HardwareSpeciator hardwareSpeciator;
  private PlatformSpeciator platformSpeciator;
  private ServiceSpeciator serviceSpeciator;
  /**
   * Keyed by Android input device id, and holds only devices that native attachGamepad accepted;
   * key handling uses membership here to tell gamepads from other input.
   */
  private Hashtable<Integer, InputDescriptor> inputDeviceMap;
  /**
   * Created in startSession and cleared in stopAndClearSession; processApplicationLogic treats a
   * non-null handler as a running session to resume rather than start.
   */
  private Handler sessionMessageHandler;
  /**
   * Installer URL from the last onUpdateAvailable; cleared on every resume and pause.
   */
  private String updateAvailable;
  /**
   * Whether the next pass of processApplicationLogic should ask the service for updates; set from
   * the UPDATE_SUPPORT trait on resume, cleared by scheduleUpdateCheck and set again by it after
   * UPDATE_CHECK_INTERVAL.
   */
  private boolean checkUpdate;
  /**
   * Gates processApplicationLogic; false only while a DELAYED_INIT service has not yet called
   * onServiceReady.
   */
  private boolean serviceReady;
  
  /**
   * Site name and round-trip time from the latest AreaInfo user message, shown on the calibration
   * and profile overlays.
   */
  private String serverSite;
  private int serverPing;
  /**
   * Smoothed quality score, reset to 100 when the QoS overlay appears; its value divided by 16
   * picks the quality icon.
   */
  private int qosScore;
  private int qosResolution;
  /**
   * Last shown connection level: 0 to 2 is a Wi-Fi signal level, 3 means the wired icon or a fresh
   * QoS overlay.
   */
  private int qosConnection;
  
  /**
   * Upper bound in milliseconds for the delay before the calibration overlay replaces the
   * discovery overlay.
   */
  private static final int CALIBRATION_OVERLAY_DELAY = 1500;
  /**
   * Preference keys holding a DownloadManager id as text, so a pending or finished update download
   * survives the activity being recreated.
   */
  private static final String STATE_KEY_UPDATE_DOWNLOADED = "state_key_update_downloaded";
  private static final String STATE_KEY_UPDATE_DOWNLOADING = "state_key_update_downloading";
  
  /**
   * Every gamepad axis is scaled to 0..1000 before it goes to native code, with 500 as the centre.
   */
  private static final int GAMEPAD_AXIS_RANGE = 1000;
  /**
   * Ten minutes in milliseconds between update checks.
   */
  private static final int UPDATE_CHECK_INTERVAL = 600000;
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    inputDeviceMap = new Hashtable<Integer, InputDescriptor>();
    // The native methods declared at the end of the class are bound from these libraries, so none
    // of them can be called before this point; the loads and the hardware speciator creation stay
    // in this order.
    System.loadLibrary("stlport_shared");
    System.loadLibrary("androidclient_base");
    AWLChannel.log("activity created");
    hardwareSpeciator = HardwareSpeciatorFactory.createHardwareSpeciator(this);
    System.loadLibrary("androidclient");
    platformSpeciator = PlatformSpeciatorFactory.createPlatformSpeciator(this);
    setContentView(R.layout.app_layout);
    serviceSpeciator = ServiceSpeciatorFactory.createServiceSpeciator(this, this);
    // A service without the DELAYED_INIT trait is usable at once; otherwise
    // processApplicationLogic does nothing until onServiceReady sets this flag.
    serviceReady = !serviceSpeciator.hasTrait(ServiceSpeciator.SERVICE_TRAIT.DELAYED_INIT);
  }

  @Override
  public void onResume()
  {
    super.onResume();
    AWLChannel.log("activity resumed");
    
    //hide the navigation bar
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    
    InputManager inputmanager = (InputManager)getSystemService(Context.INPUT_SERVICE);
    // Registering first and then feeding every connected id through onInputDeviceAdded attaches
    // pads that appeared while paused; the containsKey check there keeps a device reported twice
    // from being attached twice.
    inputmanager.registerInputDeviceListener(this, null);
    int[] connected = inputmanager.getInputDeviceIds();
    for(int i = 0; i < connected.length; i++) onInputDeviceAdded(connected[i]);
    
    // Update checking is re-armed on every resume, so returning to the app checks again even
    // inside the ten-minute interval.
    checkUpdate = serviceSpeciator.hasTrait(ServiceSpeciator.SERVICE_TRAIT.UPDATE_SUPPORT);
    updateAvailable = null;
    
    platformSpeciator.applyFocus();
    
    // Either resumes a session kept by onPause or walks the startup chain from the start.
    processApplicationLogic();
  }
  
  @Override
  public void onPause()
  {
    AWLChannel.log("activity paused");
    super.onPause();
    
    InputManager inputmanager = (InputManager)getSystemService(Context.INPUT_SERVICE);
    inputmanager.unregisterInputDeviceListener(this);
    // The keys are copied to an array first because onInputDeviceRemoved removes entries from the
    // map being walked.
    Integer[] devices = inputDeviceMap.keySet().toArray(new Integer[0]);
    for(int i = 0; i < devices.length; i++) onInputDeviceRemoved(devices[i]);

    // During play, with the QoS overlay on top, the native session is only paused so
    // processApplicationLogic can resume it on return; at any other stage the session is torn
    // down.
    if(isOverlayID(R.id.qos_overlay))
    {
      pauseSession();
      stopPlayback();
    }
    else stopAndClearSession();
    
    checkUpdate = false;
    updateAvailable = null;
  }

  @Override
  public void onStop()
  {
    AWLChannel.log("activity stopped");
    // Ends a session that onPause only paused.
    stopAndClearSession();
    super.onStop();
  }
  
  @Override
  public void onDestroy()
  {
    AWLChannel.log("activity destroyed");
    super.onDestroy();
  }
  
  @Override
  public boolean handleMessage(Message msg)
  {
    // Runs on the looper of the thread that created sessionMessageHandler in startSession, so
    // overlay changes from native callbacks happen there.
    switch (msg.what)
    {
      case MESSAGE_VIDEO_AVAILABLE: handleVideo(); break;
      case MESSAGE_EXIT_SESSION: handleExitSessionRequest(msg.arg1); break;
      case MESSAGE_FIRST_FRAME_DISPLAYED:  setQoSOverlay(); break;
      // Passes a video height of 0 so the shown resolution stays as it is and only score and
      // connection are refreshed.
      case MESSAGE_QOS_SCORE: updateQoSScore(msg.arg1, 0, false); break;
      // arg2 carries the full error code; arg1 holds only the category byte that onError extracted
      // and is not used here.
      case MESSAGE_HANDLE_ERROR: handleError(msg.arg2, false); break;
      case MESSAGE_USER_MESSAGE:  handleUserMessage((String)msg.obj); break;
      // The outcome comes back through onSubscriptionSuccess, onSubscriptionFailure or
      // onSubscriptionCancel, each of which reports to native resolvePurchase with the same
      // operation id.
      case MESSAGE_PURCHASE_REQUEST: serviceSpeciator.subscribe(msg.arg1, this); break;
      case MESSAGE_DISPLAY_CALIBRATION: setCalibrationOverlay(serverSite, serverPing); break;
      // A single tap presses start on the pad's native source and queues the release 50 ms later;
      // dispatchTouchEvent ignores taps while that release is pending.
      case MESSAGE_OUYA_TAP:
      {
        registerGamepadEvent(msg.arg1, KeyEvent.KEYCODE_BUTTON_START, 1);
        Log.i("PCN", "tap -> start");       
        Message upmsg = sessionMessageHandler.obtainMessage(MESSAGE_OUYABUTTONSIM_UP);
        upmsg.arg1 = msg.arg1;
        upmsg.arg2 = KeyEvent.KEYCODE_BUTTON_START;
        sessionMessageHandler.sendMessageDelayed(upmsg, OUYA_DOUBLETAP_INTERVAL / 6);
      } break;      
      case MESSAGE_OUYA_DOUBLETAP:
      {
        registerGamepadEvent(msg.arg1, KeyEvent.KEYCODE_BUTTON_SELECT, 1);
        Log.i("PCN", "doubletap -> select");
        Message upmsg = sessionMessageHandler.obtainMessage(MESSAGE_OUYABUTTONSIM_UP);
        upmsg.arg1 = msg.arg1;
        upmsg.arg2 = KeyEvent.KEYCODE_BUTTON_SELECT;
        sessionMessageHandler.sendMessageDelayed(upmsg, OUYA_DOUBLETAP_INTERVAL / 6);
      } break;
      // Releases the button the tap cases pressed, with arg1 as source and arg2 as key code.
      case MESSAGE_OUYABUTTONSIM_UP:
      {
        registerGamepadEvent(msg.arg1, msg.arg2, 0);        
      } break;
    }

    // Every message counts as handled, including codes with no case.
    return true;
  }

  @Override
  public void onInputDeviceAdded(int deviceId)
  {
    InputManager inputmanager = (InputManager)getSystemService(Context.INPUT_SERVICE);
    InputDevice device = inputmanager.getInputDevice(deviceId);
    
    if(device != null)
    {
      // Only devices with joystick or gamepad sources that are not already attached are
      // considered.
      if(!inputDeviceMap.containsKey(deviceId) && ((device.getSources() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK || (device.getSources() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD))
      {
        // Twelve min/max pairs, one per axis below at even indices; axes the device lacks stay 0,0
        // so native code can tell them apart from the 0..1000 range of real axes.
        int[] ranges = new int[24];
        InputDescriptor descriptor = new InputDescriptor();
        
        extractRangeValues(device, MotionEvent.AXIS_X, 0, ranges, descriptor);
        extractRangeValues(device, MotionEvent.AXIS_Y, 2, ranges, descriptor);
        extractRangeValues(device, MotionEvent.AXIS_Z, 4, ranges, descriptor);
        extractRangeValues(device, MotionEvent.AXIS_RX, 6, ranges, descriptor);
        extractRangeValues(device, MotionEvent.AXIS_RY, 8, ranges, descriptor);
        extractRangeValues(device, MotionEvent.AXIS_RZ, 10, ranges, descriptor);
        extractRangeValues(device, MotionEvent.AXIS_HAT_X, 12, ranges, descriptor);
        extractRangeValues(device, MotionEvent.AXIS_HAT_Y, 14, ranges, descriptor);
        extractRangeValues(device, MotionEvent.AXIS_LTRIGGER, 16, ranges, descriptor);
        extractRangeValues(device, MotionEvent.AXIS_RTRIGGER, 18, ranges, descriptor);
        extractRangeValues(device, MotionEvent.AXIS_GAS, 20, ranges, descriptor);
        extractRangeValues(device, MotionEvent.AXIS_BRAKE, 22, ranges, descriptor);

        // D-pad devices get a 0..1000 range on both hat axes even without hat motion ranges,
        // because dispatchKeyEvent turns D-pad keys into HAT_X and HAT_Y values.
        if((device.getSources() & InputDevice.SOURCE_DPAD) != 0)
        {
          ranges[12] = ranges[14] = 0;
          ranges[13] = ranges[15] = GAMEPAD_AXIS_RANGE;
        }
        
        
        // A result of -1 means native code refused the pad; it is then left out of inputDeviceMap,
        // so its events fall through to normal dispatch.
        int source = attachGamepad(getDescriptor(device), ranges, device.getName());
        if(source != -1)
        {
          descriptor.source = source;
          inputDeviceMap.put(deviceId, descriptor);
          AWLChannel.log("input device added - index[" + source + "] descriptor[" + getDescriptor(inputmanager.getInputDevice(deviceId)) + "]");
        }
      }
    }
  }

  @Override
  public void onInputDeviceChanged(int deviceId) {}

  @Override
  public void onInputDeviceRemoved(int deviceId)
  {
    // Only attached pads are detached natively; removing an unknown id from the map afterwards
    // does nothing.
    if(inputDeviceMap.containsKey(deviceId))
    {
      AWLChannel.log("input device removed - index[" + inputDeviceMap.get(deviceId).source + "]");
      detachGamepad(inputDeviceMap.get(deviceId).source);
    }
    
    inputDeviceMap.remove(deviceId);
  }
  
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev)
  {
    boolean retval = true;
    
    // During play, touch events from the touch-pad controller are all consumed and turned into
    // start and select presses; every other touch goes to normal dispatch.
    if(isOverlayID(R.id.qos_overlay) && isOUYAController(ev.getDevice()))
    {
      // Only finger lifts count, and not while a synthesized press is still held. Example: a lift
      // at t=0 queues TAP for t=300; a second lift before then finds it pending, removes it and
      // sends DOUBLETAP at once, pressing select. Otherwise start is pressed at t=300 and released
      // at t=350.
      if(ev.getAction() == MotionEvent.ACTION_UP && !sessionMessageHandler.hasMessages(MESSAGE_OUYABUTTONSIM_UP))
      {
        if(sessionMessageHandler.hasMessages(MESSAGE_OUYA_TAP))
        {
          sessionMessageHandler.removeMessages(MESSAGE_OUYA_TAP);
          Message msg = sessionMessageHandler.obtainMessage(MESSAGE_OUYA_DOUBLETAP);
          msg.arg1 = inputDeviceMap.get(ev.getDeviceId()).source;
          sessionMessageHandler.sendMessage(msg);
        }
        else
        {
          Message msg = sessionMessageHandler.obtainMessage(MESSAGE_OUYA_TAP);
          msg.arg1 = inputDeviceMap.get(ev.getDeviceId()).source;
          sessionMessageHandler.sendMessageDelayed(msg, OUYA_DOUBLETAP_INTERVAL);          
        }
      }
    }
    else
    {
      retval = super.dispatchTouchEvent(ev);
    }
    
    return retval;
  }

  
  @Override
  public boolean dispatchKeyEvent(KeyEvent event)
  {
    boolean retval = false;
    
    // Back and menu count as gamepad keys only from attached pads, while confirm and cancel are
    // accepted from any device.
    boolean gamepadback = event.getKeyCode() == KeyEvent.KEYCODE_BACK && inputDeviceMap.containsKey(event.getDeviceId());
    boolean gamepadmenu = event.getKeyCode() == KeyEvent.KEYCODE_MENU && inputDeviceMap.containsKey(event.getDeviceId());
    boolean gamepadConfirm = event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_2 || event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_A;
    boolean gamepadCancel = event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_3 || event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B;
    
    // A gamepad menu key is consumed by default, so it never reaches the activity unless a branch
    // below sets retval to false.
    retval = gamepadmenu;
    // the wired gamepad maps confirm and cancel to the B and C buttons
    if (getDescriptor(event.getDevice()).equals(GAMEPAD_DESCRIPTOR_PLAYCAST_WIRED))
    {
      gamepadConfirm = event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B;
      gamepadCancel  = event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_C;      
    }
    
    // Confirm acts only on key release; cancel is not filtered by action here.
    gamepadConfirm &= event.getAction() == KeyEvent.ACTION_UP;
    
    // During play, buttons and back from attached pads go to native code instead of the activity.
    if(isOverlayID(R.id.qos_overlay) && (gamepadback || isGamepadButton(event.getKeyCode())) && inputDeviceMap.containsKey(event.getDeviceId()))
    {
      // Repeats are dropped so a held button sends one press and one release; the event is still
      // consumed below.
      if(event.getRepeatCount() == 0)
      {
        int keycode = event.getKeyCode();
        // A gamepad back key reaches the game as select.
        if(gamepadback) keycode = KeyEvent.KEYCODE_BUTTON_SELECT;
        
        if(inputDeviceMap.containsKey(event.getDeviceId()))
        {
          switch(keycode)
          {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            {
              // D-pad keys drive the hat axis. Example: DPAD_RIGHT down sends 1000, DPAD_LEFT down
              // sends 0, and either release sends 500, the centre.
              registerGamepadEvent(inputDeviceMap.get(event.getDeviceId()).source, MotionEvent.AXIS_HAT_X, event.getAction() == KeyEvent.ACTION_DOWN ? (keycode == KeyEvent.KEYCODE_DPAD_RIGHT ? GAMEPAD_AXIS_RANGE : 0) : GAMEPAD_AXIS_RANGE / 2);
            } break;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            {
              registerGamepadEvent(inputDeviceMap.get(event.getDeviceId()).source, MotionEvent.AXIS_HAT_Y, event.getAction() == KeyEvent.ACTION_DOWN ? (keycode == KeyEvent.KEYCODE_DPAD_DOWN ? GAMEPAD_AXIS_RANGE : 0) : GAMEPAD_AXIS_RANGE / 2);
            } break;
            // Other buttons send their key code with 1 on press and 0 on release.
            default: registerGamepadEvent(inputDeviceMap.get(event.getDeviceId()).source, keycode, event.getAction() == KeyEvent.ACTION_DOWN ? 1 : 0); break;
          }
        }        
      }
      
      retval = true;
    }
    else if(isOverlayID(R.id.selection_overlay))
    {
      if((gamepadConfirm || gamepadCancel))
      {
        // Child 1 of app_layout is the current overlay, whose tag setSelectionOverlay set to its
        // action array.
        USER_SELECTION[] actions = (USER_SELECTION[])((ViewGroup)findViewById(R.id.app_layout)).getChildAt(1).getTag();
        
        // Two-choice overlays take either button; a single choice takes confirm only if it is
        // positive and cancel only if it is not. Example: a lone RETRY_SESSION ignores cancel
        // here, which then falls through below as a back key, matching the prompt's "to exit".
        if(actions != null && (actions.length == 2 || (gamepadConfirm && actions[0].positive) || (gamepadCancel && !actions[0].positive)))
        {
          // With two choices, confirm picks the first and cancel the second; with one, it is that
          // choice.
          USER_SELECTION action = actions.length == 2 ? (gamepadConfirm ? actions[0] : actions[1]) : actions[0];
          retval = true;
          
          switch(action)
          {
            case CONTINUE:
            case CONTINUE_TRIAL:
            case RETRY_SESSION:
            // The dummy overlay must go up first, because processApplicationLogic returns at once
            // while a selection overlay is on top.
            case RESTART_SESSION: setDummyOverlay(); processApplicationLogic(); break;
      
            case SKIP_UPDATE: setDummyOverlay(); processApplicationLogic(); break;
      
            case DOWNLOAD_UPDATE: downloadUpdate(updateAvailable); break;
            
            // Leaves the event unconsumed and marks it as cancel, so it is passed on below as a
            // back key even if it was confirm.
            case QUIT: retval = false; gamepadCancel = true; break;
            case FINISH: finish(); break;
          }
        }
      }
    }

    if(!retval)
    {
      // The cancel button is rewritten as a back key that keeps timing, action, device, scan code
      // and flags, so the activity's normal back handling sees it.
      if(gamepadCancel)
      {
        // pass the cancel button on as a back key
        event = new KeyEvent(
          event.getDownTime(),
          event.getEventTime(),
          event.getAction(),
          KeyEvent.KEYCODE_BACK,
          event.getRepeatCount(),
          event.getMetaState(),
          event.getDeviceId(),
          event.getScanCode(),
          event.getFlags(),
          event.getSource()
        );
      }
        
      retval = super.dispatchKeyEvent(event);
    }
    
    return retval;
  }
  
  @Override
  public boolean dispatchGenericMotionEvent(MotionEvent event)
  {
    boolean retval = true;
    
    // Only move events from attached pads during play are forwarded; axes the pad lacks are
    // skipped inside registerGamepadAxisEvent, and only changed values reach native code.
    if(isOverlayID(R.id.qos_overlay) && event.getAction() == MotionEvent.ACTION_MOVE && inputDeviceMap.containsKey(event.getDeviceId()))
    {
      InputDescriptor descriptor = inputDeviceMap.get(event.getDeviceId());
      registerGamepadAxisEvent(descriptor, MotionEvent.AXIS_X, event);
      registerGamepadAxisEvent(descriptor, MotionEvent.AXIS_Y, event);
      registerGamepadAxisEvent(descriptor, MotionEvent.AXIS_Z, event);
      registerGamepadAxisEvent(descriptor, MotionEvent.AXIS_RX, event);
      registerGamepadAxisEvent(descriptor, MotionEvent.AXIS_RY, event);
      registerGamepadAxisEvent(descriptor, MotionEvent.AXIS_RZ, event);
      registerGamepadAxisEvent(descriptor, MotionEvent.AXIS_HAT_X, event);
      registerGamepadAxisEvent(descriptor, MotionEvent.AXIS_HAT_Y, event);
      registerGamepadAxisEvent(descriptor, MotionEvent.AXIS_LTRIGGER, event);
      registerGamepadAxisEvent(descriptor, MotionEvent.AXIS_RTRIGGER, event);
      registerGamepadAxisEvent(descriptor, MotionEvent.AXIS_GAS, event);
      registerGamepadAxisEvent(descriptor, MotionEvent.AXIS_BRAKE, event);
    }
    else
    {
      retval = super.dispatchGenericMotionEvent(event);
    }
    
    return retval;
  }
  
  private void setUpdateOverlay(boolean downloading)
  {
    View overlay = getLayoutInflater().inflate(R.layout.update_layout, null);    
    setHeaderContent(overlay, "Welcome to Playcast", null);

    // The downloading flag picks the message and the animation; processApplicationLogic uses the
    // downloading form when a download id is stored.
    if(downloading)
    {
      ((TextView)overlay.findViewById(R.id.update_message)).setText(Configuration.CONFIG_UPDATE_DOWNLOADING);
      ((ImageView)overlay.findViewById(R.id.update_animation)).setBackgroundResource(R.drawable.update_download_animation);
    }
    else
    {      
      ((TextView)overlay.findViewById(R.id.update_message)).setText(Configuration.CONFIG_UPDATE_CHECKING);
      ((ImageView)overlay.findViewById(R.id.update_animation)).setBackgroundResource(R.drawable.update_checking_animation);
    }

    setFooterContent(overlay);
    // The animation is looked up through the activity only after setOverlay, since the activity's
    // findViewById searches only the attached hierarchy.
    setOverlay(overlay);
    ((AnimationDrawable)((ImageView)findViewById(R.id.update_animation)).getBackground()).start();
  }
  
  private void setDiscoveryOverlay()
  {
    View overlay = getLayoutInflater().inflate(R.layout.discovery_layout, null);    
    setHeaderContent(overlay, "Welcome to Playcast", Configuration.CONFIG_DISCOVERY_SUBTITLE);
    // The discovery overlay warns when no Ethernet is connected but Wi-Fi or mobile is.
    if(isWireless())
    {
      TextView view = ((TextView)overlay.findViewById(R.id.discovery_warning));
      view.setText(Configuration.CONFIG_DISCOVERY_WARNING);
      view.setVisibility(View.VISIBLE);
    }
    setFooterContent(overlay);
    setOverlay(overlay);
    ((AnimationDrawable)((ImageView)findViewById(R.id.discovery_animation)).getBackground()).start();
  }
  
  private void setCalibrationOverlay(String site, int ping)
  {
    View overlay = getLayoutInflater().inflate(R.layout.calibration_layout, null);    
    setHeaderContent(overlay, "Welcome to Playcast", null);
    // Site and ping come from the last AreaInfo message; with no site yet the results block is
    // hidden.
    setDiscoveryResultsContent(overlay, site, ping);
    
    ((TextView)overlay.findViewById(R.id.calibration_description)).setText(Configuration.CONFIG_CALIBRATION_DESCRIPTION);
    ((TextView)overlay.findViewById(R.id.calibration_subdescription)).setText(Configuration.CONFIG_CALIBRATION_SUBDESCRIPTION);
    
    setFooterContent(overlay);
    setOverlay(overlay);
    
    ((AnimationDrawable)((ImageView)findViewById(R.id.calibration_animation)).getBackground()).start();
  }
  
  private void setProfileOverlay(String site, int ping, int bitrate)
  {
    View overlay = getLayoutInflater().inflate(R.layout.profile_layout, null);    
    setHeaderContent(overlay, "Welcome to Playcast", null);
    setDiscoveryResultsContent(overlay, site, ping);
    
    ((TextView)overlay.findViewById(R.id.profile_message)).setText(Configuration.CONFIG_PROFILE_MESSAGE);
    ((TextView)overlay.findViewById(R.id.profile_bitrate)).setText(Configuration.CONFIG_PROFILE_BITRATE + ": " + String.format("%.2f", Double.valueOf(bitrate) / 1000000) + "Mbps");
    
    setFooterContent(overlay);
    setOverlay(overlay);
  }
  
  private void setQoSOverlay()
  {
    View overlay = getLayoutInflater().inflate(R.layout.qos_layout, null);
    TextView view = (TextView)overlay.findViewById(R.id.qos_resolution_value);
    view.setTypeface(view.getTypeface(), Typeface.BOLD);
    
    if(isWireless()) ((ImageView)overlay.findViewById(R.id.qos_connection)).setImageResource(R.drawable.qos_wireless_strong);
    
    // Starting at score 100 and connection 3 makes the first updateQoSScore compare against known
    // values, and a wireless link always gets its signal icon on the first update.
    qosScore = 100;
    qosConnection = 3;
    
    setOverlay(overlay);
    
    // The layout params exist only after setOverlay has added the view, since it was inflated
    // without a parent; the QoS panel is then pinned to the right edge.
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)overlay.getLayoutParams();    
    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    overlay.setLayoutParams(params);
    
    // force makes the panel show and start its delayed fade even when nothing changed.
    updateQoSScore(qosScore, qosResolution, true);
  }
  
  private void setSelectionOverlay(String title, String subtitle, String content, USER_SELECTION[] actions)
  {
    View overlay = getLayoutInflater().inflate(R.layout.selection_layout, null);

    setHeaderContent(overlay, title, subtitle);
    ((TextView)overlay.findViewById(R.id.selection_content)).setText(content);
    ((TextView)overlay.findViewById(R.id.selection_prompt1)).setText("hit");
    
    // A single positive choice sits on A, with B offered as "exit", which dispatchKeyEvent passes
    // on as a back key; a single negative choice sits on B and the third prompt is hidden.
    if(actions.length == 1)
    {
      ((ImageView)overlay.findViewById(R.id.selection_button2)).setImageResource(actions[0].positive ? platformSpeciator.getAButtonID() : platformSpeciator.getBButtonID());
      
      if(!actions[0].positive)
      {
        ((TextView)overlay.findViewById(R.id.selection_prompt2)).setText("to " + actions[0].message);
        overlay.findViewById(R.id.selection_button3).setVisibility(View.GONE);
        overlay.findViewById(R.id.selection_prompt3).setVisibility(View.GONE);
      }
      else
      {
        ((TextView)overlay.findViewById(R.id.selection_prompt2)).setText("to " + actions[0].message + " or");
        
        ((ImageView)overlay.findViewById(R.id.selection_button3)).setImageResource(platformSpeciator.getBButtonID());
        ((TextView)overlay.findViewById(R.id.selection_prompt3)).setText("to " + USER_SELECTION.QUIT.message);
      }
    }
    else
    {
      ((ImageView)overlay.findViewById(R.id.selection_button2)).setImageResource(platformSpeciator.getAButtonID());
      ((TextView)overlay.findViewById(R.id.selection_prompt2)).setText("to " + actions[0].message + " or");
      
      ((ImageView)overlay.findViewById(R.id.selection_button3)).setImageResource(platformSpeciator.getBButtonID());
      ((TextView)overlay.findViewById(R.id.selection_prompt3)).setText("to " + actions[1].message);
    }
    
    // dispatchKeyEvent reads this tag back to map confirm and cancel to actions.
    overlay.setTag(actions);
    
    setFooterContent(overlay);
    setOverlay(overlay);
  }
  
  private void setInfoOverlay(String title, String subtitle, String content)
  {
    View overlay = getLayoutInflater().inflate(R.layout.info_layout, null);

    setHeaderContent(overlay, title, subtitle);
    ((TextView)overlay.findViewById(R.id.info_content)).setText(content);
    
    setFooterContent(overlay);
    setOverlay(overlay);
  }
  
  private void setDummyOverlay()
  {
    View overlay = getLayoutInflater().inflate(R.layout.dummy_layout, null);
    setFooterContent(overlay);
    setOverlay(overlay);
  }
  
  private void setHeaderContent(View contentview, String title, String subtitle)
  {
    ((TextView)contentview.findViewById(R.id.header_title)).setText(title);
    // A null subtitle leaves whatever the layout defines.
    if(subtitle != null) ((TextView)contentview.findViewById(R.id.header_subtitle)).setText(subtitle);
  }
  
  private void setFooterContent(View contentview)
  {
    ((TextView)contentview.findViewById(R.id.footer_version)).setText(Configuration.CONFIG_FOOTER_VERSION);
    ((TextView)contentview.findViewById(R.id.footer_feedback)).setText(Configuration.CONFIG_FOOTER_FEEDBACK);
    ((TextView)contentview.findViewById(R.id.footer_link)).setText("http://www.vendor.example/Support");
    ((TextView)contentview.findViewById(R.id.footer_build)).setText(getVersion());
  }
  
  private void setDiscoveryResultsContent(View contentview, String site, int ping)
  {
    // With no site known the block is made INVISIBLE rather than GONE, so it keeps its space in
    // the layout.
    if(site != null)
    {
      ((TextView)contentview.findViewById(R.id.discovery_results_site)).setText(Configuration.CONFIG_UI_SITE + ": " + site);
      ((TextView)contentview.findViewById(R.id.discovery_results_ping)).setText(Configuration.CONFIG_UI_PING + ": " + ping);
    }
    else contentview.findViewById(R.id.discovery_results).setVisibility(View.INVISIBLE);
  }
  
  /**
   * app_layout keeps its first child and at most one overlay at index 1; the new view is appended
   * at index 2, then index 1 is removed until only two remain, leaving the new overlay at index 1.
   * clearAnimation stops any pending QoS fade on the removed view.
   */
  private void setOverlay(View overlay)
  {
    AWLChannel.log("setting new overlay " + overlay.getId());
    ViewGroup viewgroup = (ViewGroup)findViewById(R.id.app_layout);

    viewgroup.addView(overlay);
    while(2 < viewgroup.getChildCount()) 
    {
      View view = viewgroup.getChildAt(1);
      view.clearAnimation();
      viewgroup.removeView(view);
    }
  }
  
  /**
   * Returns null when no overlay is attached, i.e. app_layout has only its first child.
   */
  private Integer getOverlayID()
  {
    Integer id = null;
    ViewGroup viewgroup = (ViewGroup)findViewById(R.id.app_layout);
    if(viewgroup.getChildCount() == 2) id = viewgroup.getChildAt(1).getId();
    
    return id;
  }
  
  private boolean isOverlayID(int id)
  {
    Integer activeid = getOverlayID();
    return activeid != null && activeid == id;
  }

  private void processApplicationLogic()
  {
    // A live session, e.g. one paused by onPause during play, is resumed and playback restarted on
    // the current surface without going through the startup chain.
    if(sessionMessageHandler != null)
    {
      resumeSession();
      handleVideo();
      
      return;
    }

    // Waits for the service, and never replaces a selection overlay the user still has to answer.
    if(!serviceReady || isOverlayID(R.id.selection_overlay)) return;
    // Checks are made in priority order and each stage's callback calls this method again:
    // onSubscriptionSynchronized after a sync, the download receiver after a finished download,
    // and the selection actions after a user choice.
    if(!serviceSpeciator.synchronizeSubscription(this)) setInfoOverlay("Just a sec...", null, "Please wait while we synchronize with our servers");
    else if(getStateValue(STATE_KEY_UPDATE_DOWNLOADED) != null) installUpdate(Integer.valueOf(getStateValue(STATE_KEY_UPDATE_DOWNLOADED))); 
    else if(getStateValue(STATE_KEY_UPDATE_DOWNLOADING) != null) setUpdateOverlay(true);
    else if(checkUpdate) checkUpdate();
    else if(updateAvailable != null) downloadUpdate(updateAvailable);
    else startSession();
  }
  
  private void installUpdate(int downloadId)
  {
    // The key is cleared before installing, so the next pass does not start the installer again.
    setStateValue(STATE_KEY_UPDATE_DOWNLOADED, null);
       
    DownloadManager downloadmanager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
    Uri installer = downloadmanager.getUriForDownloadedFile(downloadId);
    AWLChannel.log("installing new version - path[" + installer + "]");
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_VIEW);
    // Hands the downloaded package to the system package installer through an ACTION_VIEW intent
    // with the archive MIME type.
    intent.setDataAndType(installer, "application/vnd.android.package-archive");
    startActivity(intent);
  }
  
  private void checkUpdate()
  {
    // The result arrives through onUpdateAvailable or onUpdateCheckFailure.
    setUpdateOverlay(false);
    serviceSpeciator.checkUpdate(getVersion(), this); 
  }
  
  private void scheduleUpdateCheck()
  {
    // Suppresses checks at once and restores them after ten minutes on the creating thread's
    // looper, depending on the UPDATE_SUPPORT trait.
    checkUpdate = false;
    new Handler().postDelayed(new Runnable()
    {
      public void run() { checkUpdate = serviceSpeciator.hasTrait(ServiceSpeciator.SERVICE_TRAIT.UPDATE_SUPPORT); }
    }, UPDATE_CHECK_INTERVAL);
  }
  
  private void downloadUpdate(String urlString)
  {
    setUpdateOverlay(true);
    AWLChannel.log("downloading new installer - url[" + urlString + "]");
    
    DownloadManager downloadmanager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE); 
    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlString));
    // Saves to the public Downloads directory under the text after the last slash of the URL,
    // which File.getName returns.
    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, new File(urlString).getName());
    final long downloadid = downloadmanager.enqueue(request);
    // Storing the id lets a recreated activity show the downloading overlay instead of enqueuing
    // again.
    setStateValue(STATE_KEY_UPDATE_DOWNLOADING, Long.toString(downloadid));
    
    // ACTION_DOWNLOAD_COMPLETE is broadcast for every download, hence the id check inside the
    // receiver.
    registerReceiver(new BroadcastReceiver() 
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        // each receiver waits for its own download only, and is done once that completes
        if(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadid) return;
        unregisterReceiver(this);
        DownloadManager downloadmanager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadid);
        Cursor cursor = downloadmanager.query(query);

        // The row's status tells success from failure; a missing row leaves the stored state
        // untouched.
        if(cursor.moveToFirst())
        {
          int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
          if(status == DownloadManager.STATUS_SUCCESSFUL)
          {
            Uri installer = downloadmanager.getUriForDownloadedFile(downloadid);
            AWLChannel.log("downloaded new installer - file[" + installer + "]");
                    
            setStateValue(STATE_KEY_UPDATE_DOWNLOADING, null);
            // installUpdate looks the installer up again by its download id
            setStateValue(STATE_KEY_UPDATE_DOWNLOADED, Long.toString(downloadid));
            
            // Re-runs the startup chain, which finds the DOWNLOADED key and starts the installer.
            new Handler().post(new Runnable()
            {
              @Override
              public void run() { processApplicationLogic(); }
            });
          }
          else
          {
            setStateValue(STATE_KEY_UPDATE_DOWNLOADING, null);
            AWLChannel.log("update download failed - status[" + status + "]");
            // Category 14 in bits 12 and up with detail 1 gives 0xE001, shown as "[E001]" with a
            // retry choice.
            handleError((APPLICATION_ERROR << 12) | APPLICATION_ERROR_UPDATE, false);
          }
        }
        
        cursor.close();
      }
    }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
  }

  private void startSession()
  {
    ConnectivityManager connManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
    NetworkInfo lan = connManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
    NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

    // Connection codes sent to native code: 0 Ethernet, 1 Wi-Fi, 2 mobile, 4 none. Ethernet wins
    // when several are connected, and only Ethernet goes on to start a session.
    int connection = 4;
    if(lan != null && lan.isConnected()) connection = 0;
    else if(wifi != null && wifi.isConnected()) connection = 1;
    else if(mobile != null && mobile.isConnected()) connection = 2;
    
    if(connection == 4) setSelectionOverlay("Our apologies", null, "We've encountered a problem we couldn't handle.\nPlease check your network connection and try again.", new USER_SELECTION[] { USER_SELECTION.RETRY_SESSION });
    else if(connection != 0)
    {
      setSelectionOverlay("Wireless?", "coming soon", "Playcast streaming service is not supported over WiFi connection at this time. If available, please connect again with an Ethernet connection.", new USER_SELECTION[] { USER_SELECTION.RETRY_SESSION });
    }
    else
    {
      setDiscoveryOverlay();

      // Clears the last site so the calibration and profile overlays do not show results from a
      // previous session.
      serverSite = null;
      serverPing = 0;
      

      int deviceclass = 0;
      // Creating the handler is what marks a session as running for processApplicationLogic and
      // stopAndClearSession.
      sessionMessageHandler = new Handler(this);
      
      // Attributes are a flat list of alternating names and values, followed by those of the
      // service and hardware speciators.
      List<String> startattributes = new ArrayList<String>();
      
      if(Configuration.CONFIG_GAMEID != null)
      {
        startattributes.add("GameId");
        startattributes.add(Configuration.CONFIG_GAMEID.toString());
      }
      
      if(Configuration.CONFIG_QUITACTION != null)
      {
        startattributes.add("SessionQuitAction");
        startattributes.add(Configuration.CONFIG_QUITACTION);
      }
      
      startattributes.addAll(serviceSpeciator.getStartRequestAttributes());
      startattributes.addAll(hardwareSpeciator.getStartRequestAttributes());
              
      startSession("gateway.vendor.example", Configuration.CONFIG_GATEWAYPORT, Configuration.CONFIG_GATEWAYSECURED, this, startattributes.toArray(new String[0]), "ANDROID " + Build.VERSION.RELEASE, Build.DISPLAY, deviceclass, connection);
    }
  }
  
  private void stopAndClearSession()
  {
    // Removing all callbacks and messages also drops pending delayed tap, release and calibration
    // messages, so none of them fire after the session is gone.
    if(sessionMessageHandler != null)
    {
      stopSession();
      sessionMessageHandler.removeCallbacksAndMessages(null);
      sessionMessageHandler = null;
    }
  }
  
  private void handleVideo()
  {
    SurfaceView surfaceview = (SurfaceView)findViewById(R.id.video_surface);
    int res = startPlayback(surfaceview.getHolder().getSurface());
    
    // A failed playback start is fatal: the error overlay offers only FINISH, with code 0x6000.
    if(res != 0) handleError(0x6000, true);
  }
  
  private void handleUserMessage(String message)
  {
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // entity references in the server message are not expanded
      factory.setExpandEntityReferences(false);
      // Reads attributes of the first UserMessage element; a parse failure, a missing element or a
      // missing attribute lands in the catch below and the message is dropped.
      NamedNodeMap attributes = factory.newDocumentBuilder().parse(new ByteArrayInputStream(message.getBytes())).getElementsByTagName("UserMessage").item(0).getAttributes();
      String type = attributes.getNamedItem("Type").getNodeValue();
      
      if (type.equals("AreaInfo"))
      {
        // Site and round-trip time are only stored here and shown by the next calibration or
        // profile overlay.
        serverSite = attributes.getNamedItem("Area").getNodeValue();
        serverPing = Integer.valueOf(attributes.getNamedItem("Roundtrip").getNodeValue());
      }
      else if(type.equals("VideoInfo"))
      {
        int overlayid = getOverlayID();
        
        // While discovery or calibration is showing, video info moves the screen on to the profile
        // overlay with the stream bitrate.
        if(overlayid == R.id.discovery_overlay || overlayid == R.id.calibration_overlay)
        {
          int bitrate = Integer.valueOf(attributes.getNamedItem("Bitrate").getNodeValue());
          setProfileOverlay(serverSite, serverPing, bitrate);
        }
        
        qosResolution = Integer.valueOf(attributes.getNamedItem("Height").getNodeValue());
        // During play the new height is pushed straight to the QoS panel; otherwise it waits for
        // setQoSOverlay.
        if(overlayid == R.id.qos_overlay) updateQoSScore(qosScore, qosResolution, true);
      }
      else if(type.equals("CalibrationInfo"))
      {
        if(isOverlayID(R.id.discovery_overlay))
        {
          // The calibration overlay is shown after a third of the reported duration, capped at
          // 1500 ms: Duration 3000 gives 1000 ms and 9000 gives 1500 ms. This applies only while
          // discovery is showing.
          int duration = Integer.valueOf(attributes.getNamedItem("Duration").getNodeValue()) / 3;
          if(CALIBRATION_OVERLAY_DELAY < duration) duration = CALIBRATION_OVERLAY_DELAY;
          sessionMessageHandler.sendMessageDelayed(sessionMessageHandler.obtainMessage(MESSAGE_DISPLAY_CALIBRATION), duration);
        }
      }
    }
    catch (Exception e) { e.printStackTrace(); }
  }
  
  private void updateQoSScore(int score, int videoheight, boolean force)
  {
    if(isOverlayID(R.id.qos_overlay))
    {
      boolean display = force;
      
      // Exponential smoothing keeps 90% of the old score. Example: qosScore 100 and score 40 give
      // 94.
      int filterscore = (int)(0.9 * qosScore + 0.1 * score);
      // The icon changes only when the score moves between bands of 16: 100 is band 6 and 94 is
      // band 5, so qos_0 + 5 is shown.
      if(filterscore / 16 != qosScore / 16)
      {
        ImageView qualityview = (ImageView)findViewById(R.id.qos_quality);
        int qosindex = filterscore / 16;
        qualityview.setImageResource(R.drawable.qos_0 + qosindex);
        display = true;
      }
      
      qosScore = filterscore;
      
      if(isWireless())
      {
        WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        // Signal strength is bucketed into levels 0 to 2 and compared with the stored level, so
        // the icon changes only when the level changes.
        int level = WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 3);
        if(level != qosConnection)
        {
          if(level == 2) ((ImageView)findViewById(R.id.qos_connection)).setImageResource(R.drawable.qos_wireless_strong);
          else if(level == 1) ((ImageView)findViewById(R.id.qos_connection)).setImageResource(R.drawable.qos_wireless_med);
          else ((ImageView)findViewById(R.id.qos_connection)).setImageResource(R.drawable.qos_wireless_low);
          
          display = true;
          qosConnection = level;
        }
      }
      else if(qosConnection != 3)
      {
        ((ImageView)findViewById(R.id.qos_connection)).setImageResource(R.drawable.qos_wired);
        qosConnection = 3;
      }

      // A height of 0, as sent for plain score updates, keeps the shown resolution.
      if(videoheight != 0)
      {
        ((TextView)findViewById(R.id.qos_resolution_value)).setText(videoheight + "P");
        display |= videoheight != qosResolution;
        qosResolution = videoheight;
      }
      
      // Any visible change restores full opacity and schedules a one-second fade that starts seven
      // seconds later and stays faded because of setFillAfter.
      if(display)
      {
        View qosdisplay =  findViewById(R.id.qos_overlay);
        qosdisplay.setAlpha(1f);

        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(1000);
        anim.setFillAfter(true);
        anim.setStartTime(AnimationUtils.currentAnimationTimeMillis() + 7000);
        qosdisplay.setAnimation(anim);
      }
    }
  }
  
  private void handleExitSessionRequest(int cause)
  {
    // Cause 0 is a normal end, 1 inactivity, 2 low bandwidth and any other value a server stop;
    // every case offers play again before the session is cleared.
    switch(cause)
    {
      case 0:
        setSelectionOverlay("Thank you for playing", null, "We hope you enjoyed your game and will see you next time.", new USER_SELECTION[] { USER_SELECTION.RESTART_SESSION });
        break;
        
      case 2: 
        String message = "We detected bandwidth problems so we stopped your game.\nDon't worry, your progress was saved for next time.";
        if(isWireless()) message += "\nPlease try a wired connection";
        setSelectionOverlay("Insufficient bandwidth", null, message, new USER_SELECTION[] { USER_SELECTION.RESTART_SESSION });
        break;
        
      case 1: 
        setSelectionOverlay("Come back soon", null, "You haven't played in a while so we stopped your game.\nDon't worry, your progress was saved for next time.", new USER_SELECTION[] { USER_SELECTION.RESTART_SESSION });
        break;
        
      default: setSelectionOverlay("Sorry about this...", null, "The server stopped your game.\nDon't worry, your progress was saved for next time.", new USER_SELECTION[] { USER_SELECTION.RESTART_SESSION });
    }
    
    stopAndClearSession();
  }
  
  private void handleError(int errorCode, boolean fatal)
  {
    // getErrorDetails is expected to return "title:body"; the subtitle is the code as four
    // uppercase hex digits, e.g. 0x8005 becomes "[8005]".
    String[] details = getErrorDetails(errorCode).split(":");
    // Fatal errors offer only FINISH; others offer a retry that re-enters processApplicationLogic.
    setSelectionOverlay(details[0], "[" + String.format("%04x", errorCode).toUpperCase(Locale.US) + "]", details[1], new USER_SELECTION[] { fatal ? USER_SELECTION.FINISH : USER_SELECTION.RETRY_SESSION });
    stopAndClearSession();
  }
  
  private boolean isWireless()
  {
    boolean wireless = false;
    
    ConnectivityManager connManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
    NetworkInfo lan = connManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
    NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);  
      
    // a connected Ethernet carries the session even when a wireless network is up too
    if(!(lan != null && lan.isConnected()) && ((wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected()))) wireless = true;
    return wireless;
  }
  
  private void registerGamepadAxisEvent(InputDescriptor descriptor, int axis, MotionEvent event)
  {  
    if(descriptor.dataMap.containsKey(axis))
    {
      InputDescriptor.Data data = descriptor.dataMap.get(axis);
      // Scales the raw value into 0..1000 and rounds to nearest. Example: with min -1 and max 1, a
      // raw 0 gives 500.5, which truncates to 500; a raw 1 gives 1000 and a raw -1 gives 0.
      int value = (int)(0.5 + GAMEPAD_AXIS_RANGE * ((event.getAxisValue(data.axisId) - data.axisMin) / data.axisRange));

      if(value != data.axisState)
      {
        registerGamepadEvent(descriptor.source, axis, value);
        data.axisState = value;
      }
    }
  }
  
  private void extractRangeValues(InputDevice device, int axis, int index, int[] values, InputDescriptor descriptor)
  {
    InputDevice.MotionRange range;
    // The gamepad source's range is preferred, with the joystick source as fallback; an axis with
    // neither is not tracked.
    range = device.getMotionRange(axis, InputDevice.SOURCE_GAMEPAD);
    if(range == null) range = device.getMotionRange(axis, InputDevice.SOURCE_JOYSTICK);
    if(range != null)
    {
      values[index] = 0;
      values[index + 1] = GAMEPAD_AXIS_RANGE;
      
      InputDescriptor.Data data = new InputDescriptor.Data();
      data.axisId = range.getAxis();
      data.axisMin = range.getMin();
      data.axisRange = range.getMax() - data.axisMin;
      // Starting at the centre means a stick resting at centre sends nothing at first, while a
      // trigger at rest sends 0 on the first move event.
      data.axisState = GAMEPAD_AXIS_RANGE / 2;
      
      descriptor.dataMap.put(axis, data);
    }
    else
    {
      values[index + 1] = values[index] = 0;
    }
  }
  
  private String getDescriptor(InputDevice device)
  {
    String descriptor;
    // The touch-pad controller is identified to native code and the wired-pad check by its name
    // instead of its input descriptor.
    if (isOUYAController(device))
    {
      descriptor = device.getName();
    }
    else
    {
      descriptor = device.getDescriptor();      
    }    
    return descriptor;
  }
  
  private boolean isOUYAController(InputDevice device)
  {
    // Matches the device name exactly.
    return device.getName().equals("OUYA Game Controller");
  }
  
  private boolean isGamepadButton(int keyCode)
  {
    boolean gamepad;
    
    // D-pad keys are added because KeyEvent.isGamepadButton does not include them, and
    // dispatchKeyEvent needs them for the hat axes.
    switch(keyCode)
    {
      case KeyEvent.KEYCODE_DPAD_LEFT:
      case KeyEvent.KEYCODE_DPAD_RIGHT: 
      case KeyEvent.KEYCODE_DPAD_UP:
      case KeyEvent.KEYCODE_DPAD_DOWN: gamepad = true; break;
      default: gamepad = KeyEvent.isGamepadButton(keyCode); break;
    }
    
    return gamepad;
  }
  
  private void setStateValue(String key, String value)
  {
    // A null value removes the key; apply updates the in-memory preferences at once, so
    // getStateValue sees the change before the write finishes.
    if(value != null) getPreferences(MODE_PRIVATE).edit().putString(key, value).apply();
    else getPreferences(MODE_PRIVATE).edit().remove(key).apply();
  }
  
  private String getStateValue(String key)
  {
    // Returns null when the key is absent, which the startup chain reads as "no pending update".
    return getPreferences(MODE_PRIVATE).getString(key, null);
  }
  
  @Override
  public void onUpdateAvailable(URL url, String version, boolean mandatory)
  {
    // Results that arrive after the user has already chosen, with the dummy overlay on top, are
    // ignored.
    if(!isOverlayID(R.id.dummy_overlay))
    {
      // Postpones the next check by ten minutes and keeps the URL for DOWNLOAD_UPDATE and later
      // passes of processApplicationLogic.
      scheduleUpdateCheck();
      updateAvailable = url.toString();

      // A mandatory update offers download or quit; an optional one offers download or skip.
      if(mandatory) setSelectionOverlay("New version available", version, "There is a new version available.\nThis update is mandatory for continued game play.\nHow would you like to proceed?", new USER_SELECTION[] { USER_SELECTION.DOWNLOAD_UPDATE, USER_SELECTION.QUIT });
      else setSelectionOverlay("New version available", version, "There is a new version available.\nIt is recommended to update to this version but this is not mandatory.\nHow would you like to proceed?", new USER_SELECTION[] { USER_SELECTION.DOWNLOAD_UPDATE, USER_SELECTION.SKIP_UPDATE });
    }
  }

  @Override
  public void onUpdateCheckFailure()
  {
    // A failed check shows error 0xE001 with a retry, unless the user has already moved on.
    if(!isOverlayID(R.id.dummy_overlay)) handleError((APPLICATION_ERROR << 12) | APPLICATION_ERROR_UPDATE, false);
  }

  @Override
  public void onServiceReady()
  {
    AWLChannel.log("service ready");
    // The flag is set before re-running the chain, which would otherwise return at once.
    serviceReady = true;
    processApplicationLogic();
  }

  @Override
  public void onServiceError() { setSelectionOverlay("Our apologies", null, "We've encountered a problem we couldn't handle.\nPlease check your network connection and try again.", new USER_SELECTION[] { USER_SELECTION.QUIT }); }

  @Override
  public void onSubscriptionSuccess(int operationId)
  {
    AWLChannel.log("purchase success - id[" + operationId + "]");
    resolvePurchase(operationId, PURCHASE_OPERATION_APPROVED);
  }

  @Override
  public void onSubscriptionFailure(int operationId, int error)
  {
    AWLChannel.log("purchase failure - id[" + operationId + "]");
    resolvePurchase(operationId, PURCHASE_OPERATION_ERROR);
    // The service's error code goes in the low bits under category 8; error 5 becomes 0x8005.
    handleError((PURCHASE_ERROR << 12) | error, false);
  }

  @Override
  public void onSubscriptionCancel(int operationId) 
  {
    AWLChannel.log("purchase cancel - id[" + operationId + "]");
    resolvePurchase(operationId, PURCHASE_OPERATION_CANCELLED);
  }

  @Override
  public void onSubscriptionSynchronized() { processApplicationLogic(); }

  /**
   * Result codes passed to native resolvePurchase for a purchase operation.
   */
  private static final int PURCHASE_OPERATION_ERROR = 0xffff;
  private static final int PURCHASE_OPERATION_CANCELLED = 0xfffd;
  private static final int PURCHASE_OPERATION_APPROVED = 0x0000;
  
  /**
   * Error categories placed in bits 12 and up of an error code, with the detail in the low 12
   * bits.
   */
  private static final int APPLICATION_ERROR = 14;
  private static final int APPLICATION_ERROR_UPDATE = 1;
  private static final int APPLICATION_ERROR_DOWNLOAD = 2;
  private static final int APPLICATION_ERROR_SUBSCRIPTION = 3;
  private static final int APPLICATION_ERROR_UNSUBSCRIPTION = 4;
  private static final int PURCHASE_ERROR = 8;
  
  /**
   * These on* methods have no callers in this class's Java code; each only posts to
   * sessionMessageHandler, so the work happens later in handleMessage.
   */
  private void onError(int error)
  {
    AWLChannel.log("an error has occured");
    // arg1 gets the category byte, bits 12 to 19, and arg2 the whole code; for 0x6000, arg1 is 6.
    sessionMessageHandler.sendMessage(Message.obtain(sessionMessageHandler, MESSAGE_HANDLE_ERROR, (error >> 12) & 0xff, error));
  }
  
  private void onVideoAvailable()
  {
    AWLChannel.log("video available");
    sessionMessageHandler.sendEmptyMessage(MESSAGE_VIDEO_AVAILABLE);
  }
  
  private void onFirstFrameDisplayed()
  {
    AWLChannel.log("first frame displayed");
    sessionMessageHandler.sendEmptyMessage(MESSAGE_FIRST_FRAME_DISPLAYED);
  }
  
  private void onExitSessionRequest(int cause)
  {
    AWLChannel.log("exit session - (cause=" + cause + ")");
    sessionMessageHandler.sendMessage(Message.obtain(sessionMessageHandler, MESSAGE_EXIT_SESSION, cause, 0));
  }
  
  private void onUserMessage(String message)
  {
    AWLChannel.log("user message received:\n" + message);
    sessionMessageHandler.sendMessage(sessionMessageHandler.obtainMessage(MESSAGE_USER_MESSAGE, message));
  }
  
  private void onPurchaseRequest(int operationId)
  {
    AWLChannel.log("purchase request received");
    sessionMessageHandler.sendMessage(sessionMessageHandler.obtainMessage(MESSAGE_PURCHASE_REQUEST, operationId, 0));
  }

  private void onQoSUpdate(int score)
  {
    sessionMessageHandler.sendMessage(Message.obtain(sessionMessageHandler, MESSAGE_QOS_SCORE, score, 0));
  }
  
  /**
   * Implemented in the native libraries loaded in onCreate.
   */
  private native void pauseSession();
  private native void resumeSession();
  private native int startPlayback(Object surface);
  private native void stopPlayback();
  private native void startSession(String host, int port, boolean secure, Object listener, String[] attributes, String platform, String build, int deviceClass, int networkConnection);
  private native void resolvePurchase(int operationId, int result);
  private native void registerGamepadEvent(int source, int key, int value);
  private native void stopSession();
  private native String getVersion();
  private native String getErrorDetails(int errorCode);
  /**
   * Returns the native source index used in every later gamepad call, or -1 when the pad is
   * refused.
   */
  private native int attachGamepad(String descriptor, int[] ranges, String inputname);
  private native void detachGamepad(int source);
}
