/*
 * Drives a USB receipt printer from one screen. It finds an attached device whose vendor and
 * product IDs match a configured pair, opens it through UsbDriver once the user grants USB
 * permission, and then writes command byte arrays built by PrintCmd for text, raw hex, images, two
 * sample receipts and status queries. While a device is open, a background ReadThread polls it and
 * posts each reply to MyHandler, which decodes the reply with the checker picked by the last
 * status query, shared through m_iStatusCheck. ctrlEnable keeps the Open/Close button, the print
 * buttons and the run flag in step with whether a device is open. Entered text, hex and the image
 * path are saved in shared preferences and restored on the next start.
 */
package com.demo.printdemousbii;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.pelnelin.PrintCmd;
import com.pelnelin.PrinterNativeLib;
import com.pelnelin.UsbDriver;
import com.pelnelin.UtilsTools;

import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Widgets are kept in static fields so that the static ShowMessage and the static MyHandler can
 * reach them. They are assigned in ctrlInit, so nothing that touches them may run before onCreate
 * has called it.
 */
public class MainActivity extends AppCompatActivity {

	private final String TAG = "PrintDemoUsbII";

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult. They
	 * decide whether the picked file becomes the image path or is loaded into the text or hex box.
	 */
	final static int FILE_SELECT_IMG = 0;
	final static int FILE_SELECT_DATA = 1;

	//region 静态变量
	public static Button mBtn_FunPrint;//打印按钮
	public static Button mBtn_ImgPrint;//打印图片按钮
	public static Button mBtn_FindFile;//选择文件按钮
	public static CheckBox mChk_Hex;//是否为Hex数据
	public static Button mBtn_ContentPrint;//文本打印按钮
	public static CheckBox mChk_Cut;
	public static Button mBtn_Dev;//选择USB设备按钮
	public static Button mBtn_FunGet;
	public static Spinner mSpinner_FunPrint;//打印命令列表
	public static Spinner mSpinner_FunGet;//打印机状态指令列表
	public static Spinner mSpinner_Dev;//设备列表

	/**
	 * GetClickListener turns the last character of each GetStatus entry into the status type, so
	 * "GetStatus3" gives 3 and the bare "GetStatus" gives 0. GetDevices is handled by its own
	 * branch.
	 */
	static final String[] mStr_FunGet = {
			"GetStatus",
			"GetStatus1",
			"GetStatus2",
			"GetStatus3",
			"GetStatus4",
			"GetStatus5",
			"GetDevices"
	};
	/**
	 * Set on the UI thread before a status query is sent, and read by ReadThread when it tags each
	 * reply. A reply is therefore decoded by the checker of whichever query was chosen last, in
	 * the range 0 to 5.
	 */
	static int m_iStatusCheck = 0;
	/**
	 * PrintClickListener compares these entries as literal strings, so renaming one means renaming
	 * the matching branch too.
	 */
	static final String[] mStr_FunPrint = {
			"PrintSelfcheck",
			"Example01",
			"Example02",
			"PrintCmd1",
			"PrintCmd2",
			"PrintCmd3"
	};
	public static EditText mEdt_TxtString;//打印内容
	public static EditText mEdt_TxtHex;//打印内容
	public static EditText mEdt_Img;//图片路径
	public static EditText mEdt_Info;//打印结果
	/**
	 * Holds the whole message log. ShowMessage appends to it and rewrites the info box from it,
	 * and this class never clears it.
	 */
	static StringBuilder mSb_Info = new StringBuilder("");
	static SimpleDateFormat mSdf_Date = new SimpleDateFormat("");
	/**
	 * The matched printer. It is null when no device was found or after a close. While it is set
	 * and permission is held, usbDriverCheck skips the device scan.
	 */
	UsbDevice mUsbDevice;//usb设备
	/**
	 * Created in onCreate and shared by every listener, the receiver and ReadThread.
	 */
	static UsbDriver mUsbDriver = null;
	private MyHandler mHandler;
	/**
	 * Chooses between the open path and the close path in UsbStatusClickListener, and gates the
	 * close that happens on detach.
	 */
	private boolean mBln_Open = false;
	/**
	 * Volatile because the UI thread writes it and ReadThread reads it on every pass. Setting it
	 * false through ctrlEnable(false) or onDestroy ends the read loop.
	 */
	static volatile boolean mBln_Run = true;
	/**
	 * Every successful open stores a new ReadThread here. An older loop sees on its next pass that
	 * it is no longer the stored instance and exits.
	 */
	private volatile ReadThread mReadThread;//the one read thread that may run
	//endregion

	//region 权限
	private static final int REQUEST_EXTERNAL_STORAGE = 1;
	/**
	 * When write access is missing, verifyStoragePermissions requests this whole list in one call.
	 */
	private static String[] PERMISSIONS_STORAGE = {
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.READ_PHONE_STATE
	};
	//endregion

	static int mInt_PID = 0x2013;
	/**
	 * Matched together with mInt_PID when scanning devices and when a permission grant arrives.
	 * The device spinner shows this pair in decimal, as "VendorId:1305;ProductId:8211;".
	 */
	static int mInt_VID = 0x0519;

	/**
	 * Second ID pair. The spinner lists it only when the vendor ID is above zero.
	 */
	static int mInt_SpecPID = 0;
	static int mInt_SpecVID = 0;

	//USB权限
	private static final String ACTION_USB_PERMISSION = "com.usb.sample.USB_PERMISSION";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Everything in onCreate runs inside one try block. An exception is only logged, which
		// leaves the screen partly set up.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_main);
			PrinterNativeLib.init();
			// ctrlInit must run before ctrlEnable at the end of this method, because ctrlEnable
			// uses the buttons that ctrlInit binds.
			ctrlInit();
			mHandler = new MyHandler(this);
			mUsbDriver = new UsbDriver((UsbManager) getSystemService(Context.USB_SERVICE), this);
			// The grant or deny result for the USB permission arrives as a broadcast with
			// ACTION_USB_PERMISSION, and mUsbReceiver is registered for that action just below.
			PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_UPDATE_CURRENT);
			mUsbDriver.setPermissionIntent(pi);

			// The receiver listens for detach and for the permission result. onDestroy unregisters
			// it.
			IntentFilter filter = new IntentFilter();
			filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
			filter.addAction(ACTION_USB_PERMISSION);
			registerReceiver(mUsbReceiver, filter);

			// The spinner only shows the configured ID pairs as text. Its selection is not read in
			// this class.
			List<String> listDev = new ArrayList<>();
			listDev.add("VendorId:" + mInt_VID + ";ProductId:" + mInt_PID + ";");
			if (mInt_SpecVID > 0) {
				listDev.add("VendorId:" + mInt_SpecVID + ";ProductId:" + mInt_SpecPID + ";");
			}
			ArrayAdapter<String> adapterDev = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, listDev);
			adapterDev.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSpinner_Dev.setAdapter(adapterDev);
			// Starts in the closed state: the button reads "Open", the print and query buttons are
			// disabled and the run flag is false.
			ctrlEnable(false);
		} catch (Exception ex) {
			Log.e(TAG, "onCreate:" + ex.getMessage());
		}
	}

	/**
	 * Holds its context only through a WeakReference. All output goes through the static
	 * ShowMessage, and because the handler is created on the UI thread in onCreate, replies from
	 * the read thread reach the widgets on that thread.
	 */
	static class MyHandler extends Handler {
		WeakReference<Context> mWeakReference;

		public MyHandler(Context context) {
			mWeakReference = new WeakReference<Context>(context);
		}

		/**
		 * @param msg {arg1: 打印机状态命令类型}
		 */
		@Override
		public void handleMessage(Message msg) {
			try {
				int iStatusType = msg.arg1;
				// Only what == 0 is handled, which is the code ReadThread uses. arg1 carries the
				// status type and obj carries the reply bytes, already trimmed to their length.
				if (msg.what == 0) {//回读数据
					byte[] bResult = (byte[]) msg.obj;
					String strValue = UtilsTools.byteArrToHex(bResult);
					ShowMessage("Receive data:" + strValue);
					int iValue;
					// Types 1 to 5 pass only the first reply byte to their checker. Type 0, or any
					// other value, passes the whole array. For example, after GetStatus2 a
					// one-byte reply goes to CheckStatus2(reply[0]).
					switch (iStatusType) {
						case 1:
							iValue = PrintCmd.CheckStatus1(bResult[0]);
							break;
						case 2:
							iValue = PrintCmd.CheckStatus2(bResult[0]);
							break;
						case 3:
							iValue = PrintCmd.CheckStatus3(bResult[0]);
							break;
						case 4:
							iValue = PrintCmd.CheckStatus4(bResult[0]);
							break;
						case 5:
							iValue = PrintCmd.CheckStatus5(bResult[0]);
							break;
						default: // 0
							iValue = PrintCmd.CheckStatus(bResult);
							break;
					}
					ShowMessage("Status code :" + iValue + ";Status:" + PrintCmd.getStatusDescriptionEn(iValue));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * An inner class, so it reads the activity's driver, handler and current-thread field
	 * directly.
	 */
	private class ReadThread implements Runnable {
		@Override
		public void run() {
			// The loop runs while the shared run flag is set and this object is still the stored
			// read thread. Both conditions are checked again on every pass.
			while (mBln_Run && mReadThread == this) {
				try {
					byte[] buffer = new byte[1024];
					// A fresh 1024-byte buffer is used on each pass. Only a positive length is
					// forwarded.
					int len = mUsbDriver.read(buffer);
					if (len > 0) {
						// The copy trims the buffer to the bytes actually read. A 3-byte read
						// reaches the handler as a 3-element array.
						byte[] byTemp = new byte[len];
						System.arraycopy(buffer, 0, byTemp, 0, len);
						// The status type is taken at the moment the reply arrives, not when the
						// query was sent.
						Message msg = mHandler.obtainMessage(0, m_iStatusCheck, 0, byTemp);
						mHandler.sendMessage(msg);
					}
					// Pauses 100 ms between reads. An exception is printed and the loop continues,
					// so a failing read repeats about every 100 ms until the flag is cleared.
					Thread.sleep(100);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mUsbReceiver);
		// Clearing the flag ends the read loop before the device is closed and the reference
		// dropped.
		mBln_Run = false;
		if (mUsbDevice != null) {
			mUsbDriver.closeUsbDevice(mUsbDevice);
			mUsbDevice = null;
		}
	}

	/**
	 * The one place that switches the screen between its open and closed states. It also sets
	 * mBln_Run, so ctrlEnable(true) must come before a ReadThread is started, or the new loop ends
	 * at once.
	 */
	void ctrlEnable(boolean blnEnable) {
		if (blnEnable) {
			mBtn_Dev.setText("Close");
		} else {
			mBtn_Dev.setText("Open");
		}
		mBln_Run = blnEnable;
		mBln_Open = blnEnable;
		mBtn_FunPrint.setEnabled(blnEnable);
		mBtn_ImgPrint.setEnabled(blnEnable);
		mBtn_FunGet.setEnabled(blnEnable);

		// The two checkboxes and the spinners are not toggled, so they stay usable while the
		// device is closed.
		mBtn_FindFile.setEnabled(blnEnable);
		mBtn_ContentPrint.setEnabled(blnEnable);
	}

	/**
	 * Binds the views and attaches the listeners. One PrintClickListener class serves several
	 * buttons and checkboxes, and tells them apart by view id.
	 */
	private void ctrlInit() {
		mSpinner_FunPrint = findViewById(R.id.spinner_FunPrint);
		ArrayAdapter<String> adapterFunPrint = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mStr_FunPrint);
		adapterFunPrint.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner_FunPrint.setAdapter(adapterFunPrint);

		mSpinner_FunGet = findViewById(R.id.spinner_FunGet);
		ArrayAdapter<String> adapterFunGet = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mStr_FunGet);
		adapterFunGet.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner_FunGet.setAdapter(adapterFunGet);

		mSpinner_Dev = findViewById(R.id.spinner_Dev);

		mBtn_Dev = findViewById(R.id.btn_UsbDev);
		mBtn_Dev.setOnClickListener(new UsbStatusClickListener());

		mBtn_FunPrint = findViewById(R.id.btn_FunPrint);
		mBtn_FunPrint.setOnClickListener(new PrintClickListener());

		mBtn_ImgPrint = findViewById(R.id.btn_ImgPrint);
		mBtn_ImgPrint.setOnClickListener(new PrintClickListener());
		mBtn_FindFile = findViewById(R.id.btn_FindFile);
		mBtn_FindFile.setOnClickListener(new CheckClickListener());
		mChk_Hex = findViewById(R.id.check_Hex);
		mChk_Hex.setOnClickListener(new PrintClickListener());
		mBtn_ContentPrint = findViewById(R.id.btn_ContentPrint);
		mBtn_ContentPrint.setOnClickListener(new PrintClickListener());

		mChk_Cut = findViewById(R.id.check_Cut);
		mChk_Cut.setOnClickListener(new PrintClickListener());

		mBtn_FunGet = findViewById(R.id.btn_FunGet);
		mBtn_FunGet.setOnClickListener(new GetClickListener());

		mEdt_TxtString = findViewById(R.id.edit_TxtString);
		mEdt_TxtHex = findViewById(R.id.edit_TxtHex);
		mEdt_Img = findViewById(R.id.editText_Img);
		mEdt_Img.setText("");
		mEdt_Img.setOnClickListener(new CheckClickListener());
		// TYPE_NULL keeps the keyboard from opening on the image field, so a tap only opens the
		// file chooser.
		mEdt_Img.setInputType(InputType.TYPE_NULL);
		mEdt_Info = findViewById(R.id.edit_Info);
		mEdt_Info.setText("");

		// Restores the saved inputs. SharedDataGet returns an empty string for a missing key, so a
		// first start shows empty fields.
		mEdt_Img.setText(SharedDataGet("imgFile"));
		mEdt_TxtHex.setText(SharedDataGet("txtHex"));
		mEdt_TxtString.setText(SharedDataGet("txtString"));
		// The cut flag is written as "1" or "0" by the text-print path under this same key. Any
		// value other than "1" leaves the box unchecked.
		if ("1".equals(SharedDataGet(""))) {
			mChk_Cut.setChecked(true);
		} else {
			mChk_Cut.setChecked(false);
		}
	}

	//region 打印事件

	/**
	 * 打印按钮事件
	 */
	class PrintClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				// Dispatches on the id of the clicked view. An id with no matching case does
				// nothing.
				switch (v.getId()) {
					case R.id.btn_FunPrint://打印
						// The selected spinner text picks the command by exact name.
						String strValue = mSpinner_FunPrint.getSelectedItem().toString();
						if ("PrintSelfcheck".equals(strValue)) {
							mUsbDriver.write(PrintCmd.PrintSelfcheck());
						} else if ("Example01".equals(strValue)) {
							Example01();
						} else if ("Example02".equals(strValue)) {
							Example02();
						} else if ("PrintCmd1".equals(strValue)) {
							mUsbDriver.write(new byte[]{});
						} else if ("PrintCmd2".equals(strValue)) {
							mUsbDriver.write(new byte[]{});
						} else if ("PrintCmd3".equals(strValue)) {
							mUsbDriver.write(new byte[]{});
						}
						break;
					// Swaps the visible input between the hex box and the text box. The cut option
					// is hidden in hex mode because that path sends the bytes with no feed or cut.
					case R.id.check_Hex:
						if (mChk_Hex.isChecked()) {
							mChk_Cut.setVisibility(View.INVISIBLE);
							mEdt_TxtHex.setVisibility(View.VISIBLE);
							mEdt_TxtString.setVisibility(View.GONE);
						} else {
							mChk_Cut.setVisibility(View.VISIBLE);
							mEdt_TxtHex.setVisibility(View.GONE);
							mEdt_TxtString.setVisibility(View.VISIBLE);
						}
						break;
					case R.id.btn_ContentPrint://打印字符串
						// Hex mode sends the parsed bytes unchanged. A null parse result counts as
						// invalid input, and then the text is not saved.
						if (mChk_Hex.isChecked()) {
							strValue = mEdt_TxtHex.getText().toString();
							byte[] bSendData = UtilsTools.hexStringToBytes(strValue);
							if (bSendData != null) {
								mUsbDriver.write(bSendData);
								SharedDataSave("txtHex", strValue);
							} else {
								ShowMessage("Invalid hexadecimal string.");
							}
						} else {
							// Text mode sends, in order: SetClean, SetReadZKmode(0), the string,
							// five feed lines and, if checked, a cut. The cut state and the text
							// are then saved for the next start.
							strValue = mEdt_TxtString.getText().toString();
							mUsbDriver.write(PrintCmd.SetClean());
							mUsbDriver.write(PrintCmd.SetReadZKmode(0));
							mUsbDriver.write(PrintCmd.PrintString(strValue, 0));
							mUsbDriver.write(PrintCmd.PrintFeedline(5));
							if (mChk_Cut.isChecked()) {
								mUsbDriver.write(PrintCmd.PrintCutpaper(0));
								SharedDataSave("", "1");
							} else {
								SharedDataSave("", "0");
							}
							SharedDataSave("txtString", strValue);
						}
						break;
					case R.id.btn_ImgPrint://打印选中图片
						PrintImg();
						break;
				}
			} catch (Exception ex) {
				ShowMessage(ex.getMessage());
				Log.e(TAG, "PrintClickListener:" + ex.getMessage());
			}
		}
	}
	//endregion

	/**
	 * 打印图片
	 */
	public int PrintImg() {
		int iResult = 1;
		try {
			String strValue = mEdt_Img.getText().toString().trim();
			if (strValue.isEmpty()) {
				ShowMessage("Please select image file...");
			} else {
				// The path is opened directly as a file, so reading it depends on storage
				// permission. A missing file throws and is reported by the catch block below.
				FileInputStream file = new FileInputStream(strValue);
				Bitmap bitmap = BitmapFactory.decodeStream(file);
				file.close();
				// A file that cannot be decoded returns 1 without any message.
				if (bitmap == null) {
					return iResult;
				}
				byte[] bImgData = PrintCmd.PrintBitmap(bitmap, 0, -1);
				int size = 0;
				if (bImgData != null) {
					// The image path is saved only after the image data was built and the whole
					// command sequence was written without an exception.
					mUsbDriver.write(PrintCmd.SetClean());//初始化
					mUsbDriver.write(PrintCmd.SetLeftmargin(16));
					// Only the image write decides the result. The writes for setup, feed and cut
					// are not checked.
					size = mUsbDriver.write(bImgData);
					mUsbDriver.write(PrintCmd.PrintFeedline(12));
					mUsbDriver.write(PrintCmd.PrintCutpaper(0));//切纸
					SharedDataSave("imgFile", strValue);
				}
				if (size > 0) {
					iResult = 0;
				}
			}
		} catch (Exception ex) {
			ShowMessage("PrintImg:" + ex.getMessage());
			Log.e(TAG, "PrintImg:" + ex.getMessage());
		}
		return iResult;
	}

	/**
	 * 获取 USB设备状态 返回值
	 */
	class GetClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				if (v.getId() == R.id.btn_FunGet) {//读取
					String strValue = mSpinner_FunGet.getSelectedItem().toString();
					// GetDevices does not contain "GetStatus", so it falls through to its own
					// branch. "GetStatus4" sets the type to 4 before the query is sent.
					if (strValue.contains("GetStatus")) {
						if ("GetStatus".equals(strValue)) {
							m_iStatusCheck = 0;
						} else {
							m_iStatusCheck = Integer.valueOf(strValue.substring(strValue.length() - 1));
						}
						// The reply arrives later through ReadThread and MyHandler, and is decoded
						// with the type set just above.
						PrintStatus();
					} else if ("GetDevices".equals(strValue)) {
						CheckDevices();
					}
				}
			} catch (Exception ex) {
				ShowMessage(ex.getMessage());
				Log.e(TAG, "GetClickListener:" + ex.getMessage());
			}
		}
	}

	/**
	 * USB 设备状态 事件
	 */
	class UsbStatusClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (!mBln_Open) {
				// -1 means no matching device is attached. 1 means a device matched but was not
				// opened. 0 means it opened, and shows no message here because usbDriverCheck has
				// already logged the open.
				int iResult = usbDriverCheck();
				if (iResult == -1) {//没物理连接
					ShowMessage("Printer not connected!");
				} else if (iResult == 1) {//没授权
					ShowMessage("Printer unauthorized!");
				}
			} else {//已连接
				// ctrlEnable(false) clears the run flag first, so the read loop stops before the
				// device is closed.
				ctrlEnable(false);
				mUsbDriver.closeUsbDevice(mUsbDevice);
				mUsbDevice = null;
				ShowMessage("Close device.");
			}
		}
	}

	//region 公用函数

	/**
	 * 初始化 USBDriver
	 */
	public int usbDriverCheck() {
		int iResult = -1;
		try {
			if (!mUsbDriver.isUsbPermission() || mUsbDevice == null) {
				UsbManager mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
				HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
				Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
				while (deviceIterator.hasNext()) {
					UsbDevice device = deviceIterator.next();
					if ((device.getVendorId() == mInt_VID && device.getProductId() == mInt_PID)
							|| (device.getVendorId() == mInt_SpecVID && device.getProductId() == mInt_SpecPID)) {
						mUsbDevice = device;
						ShowMessage("DeviceClass:" + device.getDeviceClass() + ";DeviceName:" + device.getDeviceName());
						break;
					}
				}
			}
			if (mUsbDevice != null) {
				// The result stays 1 unless the device both passes usbAttached and opens.
				iResult = 1;//没授权
				if (mUsbDriver.usbAttached(mUsbDevice)) {
					if (mUsbDriver.openUsbDevice(mUsbDevice)) {//成功
						iResult = 0;
						ctrlEnable(true);
						// ctrlEnable(true) sets the run flag before the thread starts. Storing the
						// new ReadThread makes any earlier loop exit.
						new Thread(mReadThread = new ReadThread()).start();//开启读线程读取打印机返回的数据
						ShowMessage("Open Device VendorId:" + mUsbDevice.getVendorId() + ";ProductId:" + mUsbDevice.getProductId() + ".");
					}
				}
			}
		} catch (Exception ex) {
			// Exceptions are only logged, and the method returns whatever result it had reached.
			Log.e(TAG, "usbDriverCheck:" + ex.getMessage());
		}
		return iResult;
	}

	/**
	 * USB设备插拔事件
	 */
	BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					// A detach is matched by vendor and product ID, so a detach by any device with
					// the same pair closes the held printer.
					if (mUsbDevice != null && device.getVendorId() == mUsbDevice.getVendorId() && device.getProductId() == mUsbDevice.getProductId()) {
						// Acts only while the device is open. A detach while closed leaves
						// mUsbDevice as it is.
						if (mBln_Open) {
							ctrlEnable(false);
							mUsbDriver.closeUsbDevice(device);
							mUsbDevice = null;
							ShowMessage("Device Close.");
						}
					}
				} else if (ACTION_USB_PERMISSION.equals(action)) {
					synchronized (this) {
						UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
						// A grant re-runs usbDriverCheck for a device that matches either
						// configured pair, which opens the device and starts reading.
						if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {//允许权限申请
							if (usbDevice.getVendorId() == mInt_VID && usbDevice.getProductId() == mInt_PID
									|| usbDevice.getVendorId() == mInt_SpecVID && usbDevice.getProductId() == mInt_SpecPID) {
								usbDriverCheck();//用户批准了权限请求，尝试启动USB
							}
						} else {//禁止权限申请
							ShowMessage("permission denied for device");
						}
					}
				}
			} catch (Exception ex) {
				Log.e(TAG, "mUsbReceiver onReceive:" + ex.getMessage());
			}
		}
	};

	/**
	 * 检测USB设备连接
	 */
	void CheckDevices() {
		try {
			StringBuilder strValue = new StringBuilder();
			int iIndex = 0;
			UsbManager mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
			HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
			Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
			while (deviceIterator.hasNext()) {
				UsbDevice device = deviceIterator.next();
				iIndex++;
				strValue.append(iIndex).append(" DeviceClass:").append(device.getDeviceClass())
						.append("; DeviceId:").append(device.getDeviceId())
						.append("; DeviceName:").append(device.getDeviceName())
						.append("; VendorId:").append(device.getVendorId())
						.append("; ProductId:").append(device.getProductId())
						.append("; InterfaceCount:").append(device.getInterfaceCount())
						.append(";\r\n");
				strValue.append("");
			}
			if (strValue.length() == 0) {
				strValue.append("No USB device.");
			}
			ShowMessage(strValue.toString());
		} catch (Exception ex) {
			Log.e(TAG, "CheckDevices:" + ex.getMessage());
		}
	}

	/**
	 * Picks the query command from m_iStatusCheck; 0 or any value outside 1 to 5 gives GetStatus.
	 * It returns 0 once the write finishes without an exception, whatever byte count the write
	 * reports, and 1 if anything throws.
	 */
	private int PrintStatus() {
		int iResult = 1;
		try {
			byte[] bStatus;
			switch (m_iStatusCheck) {
				case 1:
					bStatus = PrintCmd.GetStatus1();
					break;
				case 2:
					bStatus = PrintCmd.GetStatus2();
					break;
				case 3:
					bStatus = PrintCmd.GetStatus3();
					break;
				case 4:
					bStatus = PrintCmd.GetStatus4();
					break;
				case 5:
					bStatus = PrintCmd.GetStatus5();
					break;
				default:
					bStatus = PrintCmd.GetStatus();
					break;
			}
			mUsbDriver.write(bStatus);
			iResult = 0;
		} catch (Exception ex) {
			ShowMessage("PrintStatus:" + ex.getMessage());
			Log.e(TAG, "PrintStatus:" + ex.getMessage());
		}
		return iResult;
	}

	/**
	 * Writes a fixed sample receipt with tab columns and a QR code. It returns the byte count
	 * reported by the QR code write, or 1 if an exception stops it first.
	 */
	private int Example01() {
		int iResult = 1;
		try {
			mUsbDriver.write(PrintCmd.SetClean());//初始化
			String strData = "";
			byte[] sendData = UtilsTools.hexStringToBytes(strData);
			mUsbDriver.write(sendData);//纯数据
			// Text mode 0 is set here, and SetReadZKmode(1) at the end switches it back.
			mUsbDriver.write(PrintCmd.SetReadZKmode(0));//使用外字
			mUsbDriver.write(PrintCmd.PrintFeedDot(30));

			StringBuilder m_sbData = new StringBuilder("");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 0));//对开始位置
			m_sbData = new StringBuilder("");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 0));//对开始位置
			m_sbData = new StringBuilder("");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 0));//对开始位置
			m_sbData = new StringBuilder("" + UtilsTools.getCurrentTime());
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 0));//对开始位置
			m_sbData = new StringBuilder("-------------------------------");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 0));//对开始位置
			// After the tab positions are set, each column value is sent with mode 1 and followed
			// by PrintNextHT, while the last value of a row is sent with mode 0 and no tab.
			mUsbDriver.write(PrintCmd.SetHTseat(new byte[]{}, 3));//设置水平制表符位置
			m_sbData = new StringBuilder("");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 1));
			mUsbDriver.write(PrintCmd.PrintNextHT());//输出下一个水平制表符位置
			m_sbData = new StringBuilder("");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 1));
			mUsbDriver.write(PrintCmd.PrintNextHT());//输出下一个水平制表符位置
			m_sbData = new StringBuilder("");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 1));
			mUsbDriver.write(PrintCmd.PrintNextHT());//输出下一个水平制表符位置

			m_sbData = new StringBuilder("");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 0));//对开始位置
			m_sbData = new StringBuilder("");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 1));
			mUsbDriver.write(PrintCmd.PrintNextHT());//输出下一个水平制表符位置
			m_sbData = new StringBuilder("2.00");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 1));
			mUsbDriver.write(PrintCmd.PrintNextHT());//输出下一个水平制表符位置
			m_sbData = new StringBuilder("3.00");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 1));
			mUsbDriver.write(PrintCmd.PrintNextHT());//输出下一个水平制表符位置
			m_sbData = new StringBuilder("6.00");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 0));//对开始位置
			m_sbData = new StringBuilder("");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 0));//对开始位置

			m_sbData = new StringBuilder("");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 1));
			mUsbDriver.write(PrintCmd.PrintNextHT());//输出下一个水平制表符位置
			m_sbData = new StringBuilder("2.50");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 1));
			mUsbDriver.write(PrintCmd.PrintNextHT());//输出下一个水平制表符位置

			m_sbData = new StringBuilder("2.00");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 1));
			mUsbDriver.write(PrintCmd.PrintNextHT());//输出下一个水平制表符位置
			m_sbData = new StringBuilder("5.00");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 0));//对开始位置
			m_sbData = new StringBuilder("百事可乐(罐装)");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 0));//对开始位置
			m_sbData = new StringBuilder("-------------------------------");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 0));//对开始位置

			m_sbData = new StringBuilder("");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 1));
			mUsbDriver.write(PrintCmd.PrintNextHT());//输出下一个水平制表符位置

			mUsbDriver.write(PrintCmd.PrintNextHT());//输出下一个水平制表符位置
			m_sbData = new StringBuilder("5.00");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 1));
			mUsbDriver.write(PrintCmd.PrintNextHT());//输出下一个水平制表符位置
			m_sbData = new StringBuilder("11.00");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 0));//对开始位置
			m_sbData = new StringBuilder("");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 1));
			mUsbDriver.write(PrintCmd.PrintNextHT());//输出下一个水平制表符位置

			mUsbDriver.write(PrintCmd.PrintNextHT());//输出下一个水平制表符位置
			mUsbDriver.write(PrintCmd.PrintNextHT());//输出下一个水平制表符位置
			m_sbData = new StringBuilder(" 0.00");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 0));//对开始位置
			m_sbData = new StringBuilder("");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 1));
			mUsbDriver.write(PrintCmd.PrintNextHT());//输出下一个水平制表符位置

			mUsbDriver.write(PrintCmd.PrintNextHT());//输出下一个水平制表符位置
			mUsbDriver.write(PrintCmd.PrintNextHT());//输出下一个水平制表符位置

			m_sbData = new StringBuilder("11.00");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 0));//对开始位置
			m_sbData = new StringBuilder("");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 1));
			mUsbDriver.write(PrintCmd.PrintNextHT());//输出下一个水平制表符位置
			mUsbDriver.write(PrintCmd.PrintNextHT());//输出下一个水平制表符位置
			mUsbDriver.write(PrintCmd.PrintNextHT());//输出下一个水平制表符位置

			m_sbData = new StringBuilder("11.00");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 0));//对开始位置
			m_sbData = new StringBuilder("");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 1));
			mUsbDriver.write(PrintCmd.PrintNextHT());//输出下一个水平制表符位置
			mUsbDriver.write(PrintCmd.PrintNextHT());//输出下一个水平制表符位置
			mUsbDriver.write(PrintCmd.PrintNextHT());//输出下一个水平制表符位置

			m_sbData = new StringBuilder(" 0.00");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 0));//对开始位置
			m_sbData = new StringBuilder("-------------------------------");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 0));//对开始位置
			m_sbData = new StringBuilder("");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 0));//对开始位置
			m_sbData = new StringBuilder("");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 0));//对开始位置

			m_sbData = new StringBuilder("-------------------------------");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 0));//对开始位置

			mUsbDriver.write(PrintCmd.PrintFeedDot(20));

			m_sbData = new StringBuilder("");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 0));//对开始位置
			m_sbData = new StringBuilder("");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 0));//对开始位置
			m_sbData = new StringBuilder("");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 0));//对开始位置
			m_sbData = new StringBuilder("");
			// The QR payload and its length both come from the same builder, so they always agree.
			iResult = mUsbDriver.write(PrintCmd.PrintQrcodeII(m_sbData.toString(), m_sbData.length(), 6));

			mUsbDriver.write(PrintCmd.PrintFeedDot(200));
			mUsbDriver.write(PrintCmd.PrintCutpaper(1));
			mUsbDriver.write(PrintCmd.SetReadZKmode(1));
		} catch (Exception ex) {
			ShowMessage("Example01:" + ex.getMessage());
			Log.e(TAG, "Example01:" + ex.getMessage());
		}
		return iResult;
	}

	/**
	 * Writes a sample receipt with a centred bold header, left-aligned item lines, a bold total
	 * and a 1D barcode. It returns the byte count reported by the barcode write, or 1 on an
	 * exception.
	 */
	private int Example02() {
		int iResult = 1;
		try {
			mUsbDriver.write(PrintCmd.SetClean());//初始化 清空缓存
			mUsbDriver.write(PrintCmd.SetAlignment(1));//居中
			mUsbDriver.write(PrintCmd.SetBold(1));
			mUsbDriver.write(PrintCmd.SetSizetext(2, 2));
			StringBuilder m_sbData = new StringBuilder("Supermarket");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 0));
			// Bold and text size are reset right after the header so that the lines below print
			// normally.
			mUsbDriver.write(PrintCmd.SetBold(0));
			mUsbDriver.write(PrintCmd.SetSizetext(0, 0));
			m_sbData = new StringBuilder("Call Supermarket at 88 888 888 888");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 0));
			m_sbData = new StringBuilder("for details about the printer");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 0));
			mUsbDriver.write(PrintCmd.PrintFeedDot(20));
			mUsbDriver.write(PrintCmd.SetAlignment(0));//左对齐

			m_sbData = new StringBuilder("-----------------------------------------");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 0));
			m_sbData = new StringBuilder("HOLIDAY  GRAPES");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 0));
			m_sbData = new StringBuilder("SALMON FILLET                        $6.88F");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 0));
			m_sbData = new StringBuilder("Tare Weight                          $9.99F");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 0));
			m_sbData = new StringBuilder("**PRIME MEMBER DEAL                 -$2.30F");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 0));
			m_sbData = new StringBuilder("104             Cardinals            +$3.5F");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 0));
			m_sbData = new StringBuilder("105             Cowboys             +$10.0F");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 0));//对开始位置
			mUsbDriver.write(PrintCmd.PrintFeedDot(20));

			mUsbDriver.write(PrintCmd.SetBold(1));
			m_sbData = new StringBuilder("                 Total:              $25.0F");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 0));//对开始位置
			mUsbDriver.write(PrintCmd.PrintFeedDot(20));
			mUsbDriver.write(PrintCmd.SetBold(0));
			m_sbData = new StringBuilder("");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 0));//对开始位置
			m_sbData = new StringBuilder(UtilsTools.getCurrentTime());
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 0));//对开始位置
			m_sbData = new StringBuilder("             DEBIT CARD  PURCHASE");
			mUsbDriver.write(PrintCmd.PrintString(m_sbData.toString(), 0));//对开始位置
			m_sbData = new StringBuilder("123456789012");
			// Only this write sets the result. The feed and cut that follow are not checked.
			iResult = mUsbDriver.write(PrintCmd.Print1Dbar(4, 72, 0, 2, 5, m_sbData.toString()));
			mUsbDriver.write(PrintCmd.PrintFeedDot(400));
			mUsbDriver.write(PrintCmd.PrintCutpaper(1));//切纸
		} catch (Exception ex) {
			ShowMessage("Example02:" + ex.getMessage());
			Log.e(TAG, "Example02:" + ex.getMessage());
		}
		return iResult;
	}

	/**
	 * Appends a timestamp prefix, the message and CRLF to the shared log, then shows the whole log
	 * with the cursor at its end so the newest line is visible. It touches an EditText, so it must
	 * run on the UI thread; replies from ReadThread reach it through MyHandler.
	 */
	public static void ShowMessage(String sMsg) {
		mSb_Info.append(mSdf_Date.format(new Date()));
		mSb_Info.append(sMsg);
		mSb_Info.append("\r\n");
		mEdt_Info.setText(mSb_Info);
		mEdt_Info.setSelection(mSb_Info.length());
	}
	//endregion

	//region 选择文件

	/**
	 * 选择文件
	 */
	class CheckClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				switch (v.getId()) {
					case R.id.editText_Img:
						showFileChooser(FILE_SELECT_IMG);
						break;
					case R.id.btn_FindFile:
						showFileChooser(FILE_SELECT_DATA);
						break;
				}
			} catch (Exception e) {
				Log.e(TAG, "CheckClickListener:" + e.getMessage());
			}
		}
	}

	/**
	 * Asks for openable content of any type through a chooser. If no app can handle the request, a
	 * message is logged instead.
	 */
	public void showFileChooser(int requestCode) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");        //设置类型，这里是任意类型，任意后缀的可以这样写。
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		try {
			startActivityForResult(Intent.createChooser(intent, "Select a file"), requestCode);
		} catch (ActivityNotFoundException ex) {
			ShowMessage("Please install a File Manager.");
		}
	}

	/**
	 * 获取选中路径
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled. A file is accepted when its URI uses the file scheme or
		// UtilsTools resolves it to a path.
		if (resultCode == RESULT_OK) {
			try {
				Uri uri = data.getData();    //得到uri，后面就是将uri转化成file的过程。
				String sPath = UtilsTools.getFilePathByUri(getApplicationContext(), uri);
				switch (requestCode) {
					case FILE_SELECT_IMG:
						if ("file".equalsIgnoreCase(uri.getScheme()) || sPath != null) {
							mEdt_Img.setText(sPath);
							// The permission check runs after the path is stored. The request is
							// answered asynchronously, so a print right after a first grant prompt
							// can still fail to open the file.
							verifyStoragePermissions();
						}
						break;
					case FILE_SELECT_DATA:
						if ("file".equalsIgnoreCase(uri.getScheme()) || sPath != null) {
							verifyStoragePermissions();
							// The hex checkbox decides both the read mode passed to ReadDataFile
							// and the box that receives the data.
							if (mChk_Hex.isChecked()) {
								String sFileData = UtilsTools.ReadDataFile(sPath, 1);
								mEdt_TxtHex.setText(sFileData);
							} else {
								String sFileData = UtilsTools.ReadDataFile(sPath, 0);
								mEdt_TxtString.setText(sFileData);
							}
						}
						break;
				}
			} catch (Exception ex) {
				ShowMessage("OnSelectFile Error:" + ex.getMessage());
			}
		}
		// super is called for every result, including ones that were cancelled.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 判断文件权限
	 */
	public void verifyStoragePermissions() {
		int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission so prompt the user
			ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
		}
	}
	//endregion

	//region Save

	/***
	 * 存储数据
	 */
	void SharedDataSave(String strKey, String strValue) {
		try {
			SharedPreferences sharedata = getSharedPreferences("data", MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedata.edit();
			editor.putString(strKey, strValue);
			editor.apply();
		} catch (Exception ex) {
		}
	}

	/***
	 * 读取数据
	 */
	String SharedDataGet(String strKey) {
		String strData = "";
		try {
			SharedPreferences sharedata = getSharedPreferences("data", MODE_PRIVATE);
			strData = sharedata.getString(strKey, "");
		} catch (Exception ex) {
		}
		return strData;
	}
	//endregion
}
