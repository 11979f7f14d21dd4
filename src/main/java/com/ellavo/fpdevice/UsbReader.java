/*
 * Drives a USB fingerprint module on Android. It finds one of four supported vendor/product pairs,
 * opens the bulk endpoints of interface 0, and exchanges framed command and response packages with
 * the module. Public FP* calls build a command with FillPackage, frame it in SendPackage through
 * EnCode, and push it through a transport chosen by device type: a vendor control request plus a
 * bulk transfer for type 0, or a 31-byte command block, the data and a 13-byte status block for
 * types 1 and 2. They then read and DeCode a 64-byte response and check its confirmation code. The
 * receiver registered by ResumeRegister handles permission, attach and detach broadcasts, and
 * WorkThread runs the capture, enrolment and template loops off the calling thread, reporting
 * through the Handler given to SetContextHandler. SetContextHandler must come first, and
 * ResumeRegister must come before any permission request, because it creates mPermissionIntent.
 */
package com.ellavo.fpdevice;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.SystemClock;

import com.ellavo.fpcore.FPFormat;
import com.ellavo.fpcore.FPMatch;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

@SuppressLint("NewApi") 
public class UsbReader {
	/**
	 * Default timeout in milliseconds for the Android bulk and control transfers below; several
	 * paths use it even when a caller passes another timeout.
	 */
	private final static int TIME_OUT = 10000;
	private final static int EP_IN = 0x81;
	private final static int EP_OUT = 0x02;
	/**
	 * USB_TYPE_VENDOR|USB_DIR_IN|USB_RECIP_DEVICE combine into bmRequestType 0xC0 for the vendor
	 * length requests.
	 */
	private final static int USB_DIR_IN = 0x80;//RequestType_in
	private final static int USB_DIR_OUT = 0x00;//RequestType_out
	private final static int USB_TYPE_STANDARD = 0x00;//RequestType_standard
	private final static int USB_TYPE_CLASS = 0x20;//RequestType_class
	private final static int USB_TYPE_VENDOR = 0x40;//RequestType_vendor
	private final static int USB_TYPE_RESERVED = 0x60;//RequestType_reserve
	private final static int USB_RECIP_DEVICE = 0x00;//Request_device
	private final static int USB_RECIP_INTERFACE = 0x01;//Request_interface
	private final static int USB_RECIP_ENDPOINT = 0x02;//Request_endpt
	private final static int USB_RECIP_OTHER = 0x03;//Request_other
	/**
	 * Upper bound checked by FillPackage, EnCode and SendPackage, and the size of every scratch
	 * send and receive array in the FP* methods.
	 */
	private final static int MAX_PACKAGE_SIZE = 350;
	/**
	 * Size of the package header FillPackage writes: a type byte followed by a big-endian length.
	 * DeCode and GetPackageLength take their offsets from it.
	 */
	private final static int HEAD_LENGTH = 3;
	//****************************************************
	private final static byte CMD = 0x01;
	/**
	 * Package type bytes: FillPackage accepts only CMD, DATA and ENDDATA, and
	 * VerifyResponsePackage expects RESPONSE in the first byte of a decoded reply.
	 */
	private final static byte DATA = 0x02;
	private final static byte ENDDATA = 0x08;
	private final static byte RESPONSE = 0x07;
	private final static int STDIMAGE_X = 256;
	private final static int STDIMAGE_Y = 288;
	private final static int RESIMAGE_X = 256;
	private final static int RESIMAGE_Y = 360;
	/**
	 * One byte per pixel, so 256 x 288 gives 73728 raw bytes for image type 1.
	 */
	private final static int STDRAW_SIZE = STDIMAGE_X * STDIMAGE_Y;
	/**
	 * The extra 1078 bytes are the header and palette FillPackage does not touch: FPImageToBitmap
	 * writes a 54-byte header plus 256 four-byte grey entries, ending at offset 1078.
	 */
	private final static int STDBMP_SIZE= STDRAW_SIZE + 1078;
	/**
	 * 256 x 360 gives 92160 raw bytes, used when the image type is not 1.
	 */
	private final static int RESRAW_SIZE = RESIMAGE_X * RESIMAGE_Y;
	private final static int RESBMP_SIZE= RESRAW_SIZE + 1078;
	//交互命令
	private final static byte GET_IMAGE = 0x01;
	/**
	 * Instruction codes; the FP* methods put one in the first content byte of a CMD package.
	 */
	private final static byte GEN_CHAR = 0x02;
	private final static byte MATCH = 0x03;
	private final static byte SEARCH = 0x04;
	private final static byte REG_MODULE = 0x05;
	private final static byte STORE_CHAR = 0x06;
	private final static byte LOAD_CHAR = 0x07;
	private final static byte UP_CHAR = 0x08;
	private final static byte DOWN_CHAR = 0x09;
	private final static byte UP_IMAGE = 0x0A;
	private final static byte DOWN_IMAGE = 0x0B;
	private final static byte DEL_CHAR = 0x0C;
	private final static byte EMPTY = 0x0D;
	private final static byte WRITE_REG = 0x0E;
	private final static byte READ_PAR_TABLE = 0x0F;
	private final static byte ENROLL = 0x10;
	private final static byte IDENTIFY = 0x11;
	private final static byte SET_PWD = 0x12;
	private final static byte VFY_PWD = 0x13;
	private final static byte GET_RANDOM = 0x14;
	private final static byte SET_CHIPADDR = 0x15;
	private final static byte READ_INFPAGE = 0x16;
	private final static byte PORT_CONTROL = 0x17;
	private final static byte WRITE_NOTEPAD = 0x18;
	private final static byte READ_NOTEPAD = 0x19;
	private final static byte BURN_CODE = 0x1A;
	private final static byte HIGH_SPEED_SEARCH = 0x1B;
	private final static byte GEN_BINIMAGE = 0x1C;
	private final static byte TEMPLATE_NUM = 0x1D;
	private final static byte USERDEFINE = 0x1E;
	private final static byte READ_INDEXTABLE = 0x1F;
	private final static byte GETIMAGEX = 0x30;
	private final static byte UPIMAGEX = 0x31;
	private final static byte GENCHAREX = 0x32;
	private final static byte CALIBRATESENSOR = 0x40;
	private final static byte READCARDSN = 0x50;
	//配置命令
	private final static byte REG_BAUD = 0x04;
	private final static byte REG_SECURE_LEVEL = 0x05;
	private final static byte REG_PACKETSIZE = 0x06;
	private final static byte GET_IMAGEEX = 0x30;
	private final static byte UP_IMAGEEX = 0x31;
	private final static byte GEN_CHAREX = 0x32;
	/**
	 * Sent by FPSetUpConfig, with the image format and ISO format bytes following it.
	 */
	private final static byte SETUPCONFIG = 0x42;
	private final static byte GETUPCONFIG = 0x43;
	private final static int PS_GETDEVICETYPE = 0x50;
	private final static int PS_GETDEVICEVER = 0x51;
	/**
	 * Java bytes are signed, so instruction codes above 0x7F have to be written as negative
	 * literals or cast to byte.
	 */
	private final static byte INITIAL_SENSOR = -0x30;//0xD0
	//NCM Command
	private final static int NCM_IMAGE = 1;
	private final static int NCM_ENROL = 2;
	private final static int NCM_GENCHAR = 3;
	//--------- 全局变量 --------
	private Handler mHandler = null;
	/**
	 * A value of 1 selects the 256x288 sizes and the plain image and feature commands in the Fx*
	 * methods. Any other value selects 256x360 and the Ex commands. FPOpenDevice sets it from the
	 * device model.
	 */
	private int m_ImageType = 0;
	/**
	 * g_IsOpen is set once USB is open and g_IsLink once a password is accepted. Every worker flow
	 * posts (1,-2) and does nothing unless both are true.
	 */
	private boolean g_IsOpen = false;
	private boolean g_IsLink = false;
	/**
	 * Stop request flag. StopWork sets it, and a worker's polling loop clears it on its way out,
	 * which is how StopWork learns that the request was seen.
	 */
	private boolean g_bExit = false;
	/**
	 * Poll counter shared by the worker loops. Each tick follows a 100 ms sleep, so the limit of
	 * 100 ticks is about 10 seconds plus command time.
	 */
	private int g_iTimeCount = 0;
	/**
	 * True from WorkThread construction until the worker finishes; the Capture, Enrol and Generate
	 * calls start a new worker only while it is false.
	 */
	private boolean g_bIsStart = false;
	/**
	 * Bitmap and raw buffers are sized for the larger 256x360 image, so either image type fits.
	 * The workers overwrite them on each capture.
	 */
	public  byte[] bmpdata = new byte[RESBMP_SIZE];
	public  int[]  bmpsize = new int[1];
	public  byte[] rawdata = new byte[RESRAW_SIZE];
	public  int[]  rawsize = new int[1];
	/**
	 * refdata receives the merged template from enrolment, and matdata the template from
	 * GenerateTemplate. Each takes the 512 bytes FPUpChar reads.
	 */
	public  byte[] refdata = new byte[512];
	public  int[]  refsize = new int[1];
	public  byte[] matdata = new byte[512];
	public  int[]  matsize = new int[1];
	private Context pContext = null;	
	/**
	 * Set by usb_get_device from the matched vendor/product pair: 0 for the first pair, 1 for the
	 * second and third, 2 for the fourth. It picks the transport branch in every LibUSB* method.
	 */
	private int    devtype = 0;
	//----
	private UsbManager usbManager = null;
	private UsbDevice  usbDevice = null;
	private UsbDeviceConnection usbConn = null;
	private UsbEndpoint  usbEndpointIn = null;
	private UsbEndpoint  usbEndpointOut = null;
	/**
	 * Max packet sizes of the bulk endpoints, used as the chunk size by usb_read_device and
	 * usb_write_device.
	 */
	private int  m_nEPInSize;
	private int  m_nEPOutSize;
	// 自动申请权限
	public boolean bAutoPermission = false;
	/**
	 * Action of the PendingIntent passed to UsbManager.requestPermission; the receiver matches the
	 * permission result on this string.
	 */
	public static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	private PendingIntent mPermissionIntent;
	private IntentFilter filter;
	/**
	 * When true, the enrol and template flows also upload each captured image and rebuild the
	 * bitmap before extracting features.
	 */
	private boolean bUpImage = true;
	/**
	 * Filled by FPGetDeviceModel during FPOpenDevice. Byte 2 picks the image type, bytes 0 and 1
	 * drive the IsSupport* checks, and GetDeviceModel packs all four. All four stay zero until a
	 * model read succeeds.
	 */
	private byte[]  m_uDevModel = new byte[4];//芯片版本
	/**
	 * Zero means FPLinkDevice tries the two values from GetLinkInfo; any other value is sent as
	 * the four-byte password.
	 */
	private int     m_password = 0;
	/**
	 * Public image dimensions, updated by FPOpenDevice together with the image type.
	 */
	public int ImageWidth = RESIMAGE_X;
	public int ImageHeight = RESIMAGE_Y;
	
	
	//--------- 全局函数 ---------
	public void SetUpImage(boolean isup){
		bUpImage = isup;
	}
	public void SetLinkPassword(int password)
	{
		// Takes effect only on the next FPOpenDevice, because linking happens there.
		m_password = password;
	}
	//USB权限管理类
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				// Inside the anonymous class, this is the receiver itself, so this lock is the
				// same one requestPermission and usb_get_device take with synchronized
				// (mUsbReceiver).
				synchronized (this) {
					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (device != null) {
							// FPOpenDevice can return 0, -1, -2 or -3. Only 0 is reported as
							// success; every other code is posted as -2.
							int iret = OpenDevice();
							switch(iret)
							{
								case 0:
								{
									PostNclMsg(1,0);
									break;
								}	
								case -1:
								{
									PostNclMsg(1,-2);
									break;
								}	
								default:
								{
									PostNclMsg(1,-2);
									break;
								}	
							}
						}
						else {
							PostNclMsg(1,-1);
						}
					}
					else {
						PostNclMsg(1,-2);
					}
				}
			}
			else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				PostNclMsg(1,1);			
				requestPermission();
			} 
			else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				PostNclMsg(1,2);
				// CloseDevice first runs StopWork, which can block this callback for up to 30 x 50
				// ms = 1.5 s while a worker is running.
				CloseDevice(); 
			}
		}
	};
	//本机请求USB权限
	public void requestPermission() {
		// Uses its own UsbManager lookup and sets neither usbDevice nor devtype; those are set
		// later by usb_get_device inside OpenDevice. If no supported device is attached, nothing
		// is posted.
		UsbManager pmusbManager = (UsbManager)pContext.getSystemService(Context.USB_SERVICE);
		if (pmusbManager == null) {
			PostNclMsg(1,-2);
			return;
		}
		UsbDevice pmusbDevice= null;
		HashMap<String, UsbDevice> devlist = pmusbManager.getDeviceList();
		Iterator<UsbDevice> deviter = devlist.values().iterator();
		while(deviter.hasNext()){
			 UsbDevice tmpusbdev=deviter.next();
			// The four supported vendor/product pairs. The first match in the device map's
			// iteration order wins.
			if ( (tmpusbdev.getVendorId() == 0x453) && (tmpusbdev.getProductId() == 0x9005) ) { 
				pmusbDevice = tmpusbdev; break;
			}
			else if ( (tmpusbdev.getVendorId() == 0x2009) && (tmpusbdev.getProductId() == 0x7638) ) { 
				pmusbDevice = tmpusbdev; break;
			}
			else if ( (tmpusbdev.getVendorId() == 0x2109) && (tmpusbdev.getProductId() == 0x7638) ) { 
				pmusbDevice = tmpusbdev; break;
			}
			else if ((tmpusbdev.getVendorId()==1155)&&(tmpusbdev.getProductId()==22304)) 
			{ 
				pmusbDevice = tmpusbdev; break;
			}
		}
		if( pmusbDevice != null ) {	
			if(!pmusbManager.hasPermission(pmusbDevice)){
				synchronized (mUsbReceiver) {
					// mPermissionIntent is created by ResumeRegister, so that must have run first.
					// The grant or denial arrives later through mUsbReceiver, which then opens the
					// device.
					pmusbManager.requestPermission(pmusbDevice, mPermissionIntent);
				}
			}
			else {
				// Permission is already held, so the device is opened at once. The result of
				// OpenDevice is not posted to the handler on this path.
				OpenDevice();
			}
		}
	}
	//***************LIBUSB****START************************************************************	
	//查找设备,USB_DEVICE_IN
	@SuppressLint("NewApi")
	private boolean usb_get_device()
	{
		// Fills usbManager, usbDevice and devtype from the first supported device found. It
		// returns false when there is no context, no manager or no device, or when permission is
		// missing; in the last case it issues a permission request so the receiver can finish the
		// open later.
		if ( pContext == null ) return false;
		usbManager = (UsbManager)pContext.getSystemService(Context.USB_SERVICE);
		if (usbManager == null) return false;
		HashMap<String, UsbDevice> devlist = usbManager.getDeviceList();
		Iterator<UsbDevice> deviter = devlist.values().iterator();
		while(deviter.hasNext()){
			 UsbDevice tmpusbdev = deviter.next();
			if ((tmpusbdev.getVendorId()==0x453)&&(tmpusbdev.getProductId()==0x9005))
			{ 
				devtype = 0; usbDevice = tmpusbdev; break;
			}
			else if ((tmpusbdev.getVendorId()==0x2009)&&(tmpusbdev.getProductId()==0x7638))
			{ 
				devtype = 1; usbDevice = tmpusbdev; break;
			}
			else if ((tmpusbdev.getVendorId()==0x2109)&&(tmpusbdev.getProductId()==0x7638))
			{ 
				devtype = 1; usbDevice = tmpusbdev; break;
			}
			else if ((tmpusbdev.getVendorId()==1155)&&(tmpusbdev.getProductId()==22304)) 
			{ 
				devtype = 2; usbDevice = tmpusbdev; break;
			}
		}
		if (usbDevice == null) return false;
		if(!usbManager.hasPermission(usbDevice)){
			synchronized (mUsbReceiver) {
				usbManager.requestPermission(usbDevice, mPermissionIntent);
			}
			return false;
		}
		else return true;
	}
	//打开设备,OPEN_DEVICE
	@SuppressLint("NewApi")
	private boolean usb_open_device() {
		// Claims interface 0 with force set, which asks Android to detach any kernel driver. The
		// result of the claim is not checked.
		usbConn = usbManager.openDevice(usbDevice);
		if (usbConn == null) return false;
		UsbInterface usbInterface = usbDevice.getInterface(0);
		usbConn.claimInterface(usbInterface, true);
		for( int i = 0; i < usbInterface.getEndpointCount(); i++){
			// If an interface has several bulk endpoints in the same direction, the last one found
			// in each direction is kept.
			if(usbInterface.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK){
				if(usbInterface.getEndpoint(i).getDirection()==UsbConstants.USB_DIR_IN)
					usbEndpointIn = usbInterface.getEndpoint(i);
				else if(usbInterface.getEndpoint(i).getDirection()==UsbConstants.USB_DIR_OUT)
					usbEndpointOut = usbInterface.getEndpoint(i);
			}
		}
		m_nEPInSize  = usbEndpointIn.getMaxPacketSize();
		m_nEPOutSize  = usbEndpointOut.getMaxPacketSize();
		return true;
	}
	//关闭设备,CLOSE_DEVICE
	@SuppressLint("NewApi")
	private boolean usb_close_device() {
		// Always returns true, so FPCloseDevice always clears the open and link flags.
		if (usbConn != null) usbConn.close();
		return true;
	}
	//Control传输,USBCONTROLTRANSFER
	@SuppressLint("NewApi")
	private int usb_controlmsg(int requesttype,int request, int value, int index, byte[] buffer,int length, int timeout) {
		// Returns the byte count or a negative value from UsbDeviceConnection, or -1 when no
		// connection exists.
		if (usbConn != null) 
			return usbConn.controlTransfer(requesttype,request,value,index,buffer,length,timeout);
		else return -1;
	}
	//Bulk传输,USBBULKTRANSFER
	@SuppressLint("NewApi")
	private int usb_bulkread( byte[] buffer, int length, int timeout) {
		// A single bulk read into the caller's buffer with no chunking. It returns the byte count,
		// or negative on failure or when there is no connection.
		if (usbConn != null) 
			return usbConn.bulkTransfer(usbEndpointIn,buffer,length,timeout);
		else return -1;
	}
	//批量数据接收
	@SuppressLint("NewApi")
	private int usb_read_device(byte[] databuf, int datasize, int timeout) {	
		// Moves data in max-packet chunks through a 512-byte staging array, so the IN endpoint
		// size must not exceed 512. Example: 13 bytes on a 64-byte endpoint is one 13-byte read,
		// and 512 bytes is eight 64-byte reads. Returns -1 when there is no connection or a
		// transfer fails, otherwise 0.
		if (usbConn != null) {
			int i,n;
			int r;
			n = datasize/m_nEPInSize;
			r = datasize%m_nEPInSize;
			int rs = 0;
			i = 0;
			byte[] tmp = new byte[512];
			for( i = 0; i < n; i++) {
				rs = usbConn.bulkTransfer(usbEndpointIn,tmp,m_nEPInSize,timeout);
				if( rs < 0) return -1;
				System.arraycopy(tmp, 0, databuf, i*m_nEPInSize, m_nEPInSize);
			}
			if( r > 0) {
				rs = usbConn.bulkTransfer(usbEndpointIn,tmp,r,timeout);
				if( rs < 0) return -1;
				// After the loop i equals n, so the remainder lands right after the last full
				// chunk, at offset n times the packet size.
				System.arraycopy(tmp, 0, databuf, i*m_nEPInSize, r);
			}
			return 0;
		}
		else return -1;
	}
	//批量数据发送
	@SuppressLint("NewApi")
	private int usb_write_device(byte[] databuf, int datasize, int timeout) {	
		// Same chunking for writes through a 512-byte array. Returns -2 when there is no
		// connection or a transfer fails, otherwise 0.
		if (usbConn != null) {
			int i,n;
			int r;
			// Example: the 31-byte command block on a 64-byte endpoint gives n = 0 and r = 31, so
			// it goes out in one remainder transfer.
			n = datasize/m_nEPOutSize;
			r = datasize%m_nEPOutSize;
			int rs = 0;
			i = 0;
			byte[] tmp = new byte[512];
			for( i = 0; i < n; i++) {
				System.arraycopy(databuf,i*m_nEPOutSize, tmp, 0,m_nEPOutSize);
				rs = usbConn.bulkTransfer(usbEndpointOut,tmp,m_nEPOutSize,timeout); 
				if( rs < 0) return -2;
			}
			if( r > 0) {
				System.arraycopy(databuf,i*m_nEPOutSize, tmp, 0,r); 
				rs = usbConn.bulkTransfer(usbEndpointOut,tmp,r,timeout); 
				if( rs < 0) return -2;
			}
			return 0;
		}
		else return -2;
	}
	//链接LIBUSB,LIBUSBOPEN
	private boolean LibUSBOpen(){
		// False when no supported device is attached, when permission is not yet granted, or when
		// openDevice fails; otherwise the endpoints and their sizes are set.
		if( !usb_get_device() ) return false;
		return usb_open_device();
	}
	//断开LIBUSB,LIBUSBCLOSE
	private boolean LibUSBClose(){
		return usb_close_device();
	}
	//发送数据,LIBUSBDOWNDATA
	private int LibUSBDownData(byte[] DataBuf, int nLen)
	{
		SystemClock.sleep(50);
		switch(devtype)
		{
		case 0:
			{
				byte[] buf = new byte[10];
				// Vendor IN request 0 with the length in wValue. It reads up to 10 bytes into a
				// scratch buffer, and its result is ignored.
				usb_controlmsg(USB_TYPE_VENDOR|USB_DIR_IN|USB_RECIP_DEVICE,0x0000,nLen,0,buf,10,TIME_OUT);//USB2CONFIG
				return usb_write_device(DataBuf,nLen,TIME_OUT); //SET_VALUE_OUT
			}
		case 1:
			{
				byte[] do_CBW = new byte[33];
				byte[] di_CSW = new byte[16];
				for(int i = 0; i < 33; i++)do_CBW[i] = 0;
				do_CBW[0] = (byte)0x55;//IMAGE_Flag
				do_CBW[1] = (byte)0x53;
				do_CBW[2] = (byte)0x42;
				do_CBW[3] = (byte)0x43;
				do_CBW[4] = (byte)0xB0;//TAG_Flag
				do_CBW[5] = (byte)0xFA;
				do_CBW[6] = (byte)0x69;
				do_CBW[7] = (byte)0x86;
				do_CBW[8] = 0x00;//DataLength
				do_CBW[9] = 0x00;
				do_CBW[10] = 0x00;
				do_CBW[11] = 0x00;
				do_CBW[12] = 0x00;
				do_CBW[13] = 0x00;
				do_CBW[14] = (byte)0x0A;
				do_CBW[15] = (byte)0x86;
				for(int i = 0; i < 16; i++)di_CSW[i] = 0;
				// The length goes into bytes 8 to 11, little-endian, over the zeros set above.
				// Example: nLen 12 gives 0C 00 00 00.
				do_CBW[8] = (byte)(nLen&0xFF);//DataLength
				do_CBW[9] = (byte)((nLen>>8)&0xFF);
				do_CBW[10] = (byte)((nLen>>16)&0xFF);
				do_CBW[11] = (byte)((nLen>>24)&0xFF);
				// Only the first 31 of the 33 array bytes are sent.
				int r = usb_write_device(do_CBW,31,TIME_OUT);
				if( r != 0) return -1;//CMD_LEN=31,PC_TO_PIM
				int ret = usb_write_device(DataBuf,nLen,TIME_OUT);
				if( ret != 0) return -1;
				// The read result is not checked. A status block left unfilled keeps its zero
				// bytes and fails the 'S' test below.
				ret = usb_read_device(di_CSW,13,TIME_OUT);//PIM_TO_PC
				// Byte 3 of the status is overwritten with the command's byte 3, so the loop then
				// requires the status to echo the command's first 12 bytes: signature, tag and
				// length.
				if( (di_CSW[3]!='S')||(di_CSW[12]!=0x00)) return -1;//TEST_NO_ERROR
				di_CSW[3] = 0x43;
				for( int i = 0; i< 12; i++) 
					if( di_CSW[i] != do_CBW[i] ) return -1;
				return 0;
			}
		case 2:
			{
				byte[] do_CBW = new byte[33];
				byte[] di_CSW = new byte[16];
				for(int i = 0; i < 33; i++)do_CBW[i] = 0;
				do_CBW[0] = (byte)0x55;//IMAGE_Flag
				do_CBW[1] = (byte)0x53;
				do_CBW[2] = (byte)0x42;
				do_CBW[3] = (byte)0x43;
				do_CBW[4] = (byte)0xB0;//TAG_Flag
				do_CBW[5] = (byte)0xFA;
				do_CBW[6] = (byte)0x69;
				do_CBW[7] = (byte)0x86;
				do_CBW[8] = 0x00;//DataLength
				do_CBW[9] = 0x00;
				do_CBW[10] = 0x00;
				do_CBW[11] = 0x00;
				do_CBW[12] = 0x00;
				do_CBW[13] = 0x00;
				do_CBW[14] = (byte)0x0A;
				do_CBW[15] = (byte)0x86;
				for(int i = 0; i < 16; i++)di_CSW[i] = 0;
				do_CBW[8] = (byte)(nLen&0xFF);//DataLength
				do_CBW[9] = (byte)((nLen>>8)&0xFF);
				do_CBW[10] = (byte)((nLen>>16)&0xFF);
				do_CBW[11] = (byte)((nLen>>24)&0xFF);
				int r = usb_write_device(do_CBW,31,TIME_OUT);
				if( r != 0) return -1;
				int ret = usb_write_device(DataBuf,nLen,TIME_OUT);
				if( ret != 0) return -1;
				ret = usb_read_device(di_CSW,13,TIME_OUT);
				// Type 2 checks only the 'S' byte and the zero status byte, with no echo
				// comparison.
				if( (di_CSW[3]!='S')||(di_CSW[12]!=0x00)) return -1;
				di_CSW[3] = 0x43;
				return 0;
			}
		}
		return -1;
	}
	//发送数据,LIBUSBDOWNDATA1
	private int LibUSBDownData1(byte[] DataBuf, int nLen)
	{
		switch(devtype)
		{
		case 0:
			{
				byte[] buf = new byte[10];
				usb_controlmsg(USB_TYPE_VENDOR|USB_DIR_IN|USB_RECIP_DEVICE,0x0001,nLen,0,buf,10,TIME_OUT);//USB2CONFIG
				return usb_write_device(DataBuf,nLen,TIME_OUT); //SET_VALUE_OUT
			}
		case 1:
			{
				return LibUSBDownData(DataBuf,nLen);
			}
		case 2:
			{
				return LibUSBDownData(DataBuf,nLen);
			}
		}
		return -1;
	}
	//读取数据,LIBUSBGETDATA
	private int LibUSBGetData(byte[] DataBuf, int nLen, int timeout){
		switch(devtype)
		{
		case 0:
			{
				byte[] buf = new byte[10];
				// Vendor IN request 1 with the length in wValue; its result is ignored before the
				// single bulk read.
				usb_controlmsg(USB_TYPE_VENDOR|USB_DIR_IN|USB_RECIP_DEVICE,0x0001,nLen,0,buf,10,TIME_OUT);//USB2CONFIG
				int r = usb_bulkread(DataBuf,nLen,TIME_OUT);
				// Any non-negative count counts as success, even a transfer shorter than nLen.
				if( r >= 0) return 0;
				else return -1;
			}
		case 1:
			{
				byte[] do_CBW = new byte[33];
				byte[] di_CSW = new byte[16];
				for(int i = 0; i < 33; i++)do_CBW[i] = 0;
				do_CBW[0] = (byte)0x55;//IMAGE_Flag
				do_CBW[1] = (byte)0x53;
				do_CBW[2] = (byte)0x42;
				do_CBW[3] = (byte)0x43;
				do_CBW[4] = (byte)0xB0;//TAG_Flag
				do_CBW[5] = (byte)0xFA;
				do_CBW[6] = (byte)0x69;
				do_CBW[7] = (byte)0x86;
				do_CBW[8] = 0x00;//DataLength
				do_CBW[9] = 0x00;
				do_CBW[10] = 0x00;
				do_CBW[11] = 0x00;
				// This read command block differs from the write block in LibUSBDownData in byte
				// 12 (0x80 instead of 0x00) and byte 15.
				do_CBW[12] = (byte)0x80;
				do_CBW[13] = 0x00;
				do_CBW[14] = (byte)0x0A;
				do_CBW[15] = (byte)0x85;
				for(int i = 0; i < 16; i++)di_CSW[i] = 0;
				do_CBW[8] = (byte)(nLen&0xFF);//DataLength
				do_CBW[9] = (byte)((nLen>>8)&0xFF);
				do_CBW[10] = (byte)((nLen>>16)&0xFF);
				do_CBW[11] = (byte)((nLen>>24)&0xFF);
				int r = usb_write_device(do_CBW,31,TIME_OUT);
				if( r < 0) return -1;//CMD_LEN=31,PC_TO_PIM
				int ret = usb_read_device(DataBuf,nLen,TIME_OUT);
				if( ret < 0) return -1;
				ret = usb_read_device(di_CSW,13,TIME_OUT);//PIM_TO_PC
				if( (di_CSW[3]!='S')||(di_CSW[12]!=0x00)) return -1;
				// Only the tag bytes 4 to 7 are compared, because the status block's byte 3 holds
				// 'S' rather than the command's value.
				for( int i = 4; i< 8; i++) 
					if( di_CSW[i] != do_CBW[i]) return -1;
				return 0;
			}
		case 2:
			{
				byte[] do_CBW = new byte[33];
				byte[] di_CSW = new byte[16];
				for(int i = 0; i < 33; i++)do_CBW[i] = 0;
				do_CBW[0] = (byte)0x55;//IMAGE_Flag
				do_CBW[1] = (byte)0x53;
				do_CBW[2] = (byte)0x42;
				do_CBW[3] = (byte)0x43;
				do_CBW[4] = (byte)0xB0;//TAG_Flag
				do_CBW[5] = (byte)0xFA;
				do_CBW[6] = (byte)0x69;
				do_CBW[7] = (byte)0x86;
				do_CBW[8] = 0x00;//DataLength
				do_CBW[9] = 0x00;
				do_CBW[10] = 0x00;
				do_CBW[11] = 0x00;
				do_CBW[12] = (byte)0x80;
				do_CBW[13] = 0x00;
				do_CBW[14] = (byte)0x0A;
				do_CBW[15] = (byte)0x85;
				for(int i = 0; i < 16; i++)di_CSW[i] = 0;
				do_CBW[8] = (byte)(nLen&0xFF);//DataLength
				do_CBW[9] = (byte)((nLen>>8)&0xFF);
				do_CBW[10] = (byte)((nLen>>16)&0xFF);
				do_CBW[11] = (byte)((nLen>>24)&0xFF);
				int r = usb_write_device(do_CBW,31,timeout);
				if( r < 0) return -1;
				int ret = usb_read_device(DataBuf,nLen,timeout);
				if( ret < 0) return -1;
				// As in LibUSBDownData, type 2 checks only the 'S' byte and the status byte.
				ret = usb_read_device(di_CSW,13,timeout);
				if( (di_CSW[3]!='S')||(di_CSW[12]!=0x00)) return -1;
				return 0;
			}
		}
		return -1;
	}
	//读取数据,LIBUSBGETIMAGE
	private int LibUSBGetImage(byte[] DataBuf, int nLen){
		// Reads the image in equal chunks, 8 for types 0 and 1 and 2 for type 2, so nLen must
		// divide evenly by the count. Example: 73728 bytes give eight 9216-byte reads; on type 2,
		// 92160 bytes give two 46080-byte reads. A failed chunk returns -1 at once.
		switch(devtype)
		{
		case 0:
			{
				byte[] buf = new byte[10];
				int n = 8;
				int len = nLen/n; 
				byte[] tmp = new byte[len];
				usb_controlmsg(USB_TYPE_VENDOR|USB_DIR_IN|USB_RECIP_DEVICE,0x0001,nLen,0,buf,10,TIME_OUT);//USB2CONFIG
				for( int k = 0; k < n; k++) {
					int r = usb_bulkread(tmp,len,TIME_OUT); 
					if( r < 0) return -1;
					int t = len*k;
					for( int i = 0; i < len; i++) DataBuf[t+i] = tmp[i];
				}
				return 0;
			}
		case 1:
			{
				int n = 8;
				int len = nLen/n; 
				byte[] tmp = new byte[len];
				for( int k = 0; k < n; k++) {
					int r = LibUSBGetData(tmp,len,TIME_OUT); 
					if( r < 0) return -1;
					int t = len*k;
					for( int i = 0; i < len; i++) DataBuf[t+i] = tmp[i];
				}
				return 0;
			}
		case 2:
			{
				int n = 2;
				int len = nLen/n; 
				byte[] tmp = new byte[len];
				for( int k = 0; k < n; k++) {
					// Each half gets a 50000 ms timeout, which LibUSBGetData passes through for
					// type 2 only.
					int r = LibUSBGetData(tmp,len,50000); 
					if( r < 0) return -1;
					int t = len*k;
					for( int i = 0; i < len; i++) DataBuf[t+i] = tmp[i];
				}
				return 0;
			}
		}
		return -1;
	}
	//发送数据,LIBUSBDOWNIMAGE
	private int LibUSBDownImage( byte[] DataBuf, int nLen)
	{
		switch(devtype)
		{
		case 0:
			{
				int nRet = 0;
				byte[] buf = new byte[10];
				int len= nLen/4;
				byte[] tmp = new byte[len];
				usb_controlmsg(USB_TYPE_VENDOR|USB_DIR_IN|USB_RECIP_DEVICE,0x0001,nLen,0,buf,10,TIME_OUT);//USB2CONFIG
				for( int i = 0; i < len; i++) tmp[i] = DataBuf[i];
				nRet = usb_write_device(tmp,len,TIME_OUT); //SET_VALUE_OUT
				if( nRet != 0) return nRet;
				for( int i = 0; i < len; i++) tmp[i] = DataBuf[i+len];
				nRet = usb_write_device(tmp,len,TIME_OUT); //SET_VALUE_OUT
				if( nRet != 0) return nRet;
				for( int i = 0; i < len; i++) tmp[i] = DataBuf[i+len*2];
				nRet = usb_write_device(tmp,len,TIME_OUT); //SET_VALUE_OUT
				if( nRet != 0) return nRet;
				for( int i = 0; i < len; i++) tmp[i] = DataBuf[i+len*3];
				nRet = usb_write_device(tmp,len,TIME_OUT); //SET_VALUE_OUT
				if( nRet != 0) return nRet;
				return nRet;
			}
		case 1:
			{
				return LibUSBDownData(DataBuf,nLen);
			}
		case 2:
			{
				return LibUSBDownData(DataBuf,nLen);
			}
		}
		return -1;
	}
	//***************LIBUSB****END**************************************************************
	//封装数据包,ENCODE
	private boolean EnCode(int nAddr,byte[] pSource, int iSourceLength, byte[] pDestination, int[] iDestinationLength)
	{
		iDestinationLength[0] = 0;
		// With MAX_PACKAGE_SIZE 350, sources longer than 346 bytes are refused and the output
		// length stays 0.
		if (iSourceLength > MAX_PACKAGE_SIZE - 4) return false;
		int i = 0;//p位移
		pDestination[0] = (byte)0xEF;pDestination[1] = 0x01;
		pDestination[2] = (byte)((nAddr>>24)&0xFF);
		pDestination[3] = (byte)((nAddr>>16)&0xFF);
		pDestination[4] = (byte)((nAddr>>8)&0xFF);
		pDestination[5] = (byte)(nAddr&0xFF);
		int n = 6;//pDestination位移
		int ChkSum = 0;//检验和
		for (i = 0; i < iSourceLength - 2; i++, n++)//复制源数据并累加检验和
		{
			ChkSum += pSource[i]&255;
			pDestination[n] = pSource[i];
		}
		int ValL = ChkSum & 0xFF;
		int ValH = (ChkSum >> 8) & 0xFF;
		pDestination[n++] = (byte)ValH;
		pDestination[n++] = (byte)ValL;
		// The two source bytes not copied are the checksum slots FillPackage reserved; the
		// checksum takes their place, so the frame is the source plus the six header and address
		// bytes.
		iDestinationLength[0] = iSourceLength + 6;
		return true;
	}
	//解析数据包,DECODE
	private boolean DeCode(byte[] pSource, int iSourceLength, byte[] pDestination, int[] iDestinationLength)
	{
		iDestinationLength[0] = 0;
		int nLen;
		byte t1,t2;
		int tag1,tag2;
		t1=pSource[0];
		t2=pSource[1];
		// Bytes are signed in Java; adding 256 to negatives gives the 0 to 255 value, the same
		// result as masking with 0xFF.
		if (t1 >= 0) tag1 = t1;
		else tag1 = t1 + 256;
		if (t2 >= 0) tag2 = t2;
		else tag2 = t2 + 256;
		if ((tag1 == 239)&&(tag2 == 1))//Head
		{
			int r = HEAD_LENGTH + 4;
			byte tm,tm1;
			int tg1,tg2;
			tm = pSource[r];
			tm1 = pSource[r+1];
			if (tm >= 0) tg1 = tm;
			else tg1 = tm + 256;
			if (tm1 >= 0) tg2 = tm1;
			else tg2 = tm1 + 256;
			nLen = ((tg1 << 8) & 0xff00) + tg2 + 1; //数据总长度
			// Refuses lengths that would overrun the destination or read past the source array.
			if (nLen > pDestination.length || nLen + HEAD_LENGTH + 3 > pSource.length) return false;
			for( int i = 0; i< nLen; i++) pDestination[i] = pSource[i+HEAD_LENGTH + 3];
			iDestinationLength[0] = nLen;
			return true;
		}
		return false;
	}
	//读取数据包,GETPACKAGE
	private boolean GetPackage(byte[] pData, int nLen, int nTimeOut)
	{
		byte[] recvBuf = new byte[1024];
		int[] nDecodedLen = new int[1];
		if (nTimeOut != 0)
		{
			if (LibUSBGetData(recvBuf,nLen,nTimeOut) != 0) return false;
		}
		else
		{
			if (LibUSBGetData(recvBuf,nLen,TIME_OUT) != 0) return false;
		}
		return DeCode(recvBuf, nLen, pData, nDecodedLen);
	}
	//读数据包长度,GETPACKAGELENGTH
	private int GetPackageLength(byte[] pData){
		// Full package length in FillPackage's layout: the stored length plus the 3 header bytes.
		// Example: a stored length of 3 gives 6.
		return pData[1] * 256 + pData[2] + 1 + HEAD_LENGTH -1;
	}
	//读数据包内容长度,GETPACKAGECONTENTLENGTH
	private int GetPackageContentLength(byte[] pData){
		return pData[1] * 256 + pData[2];
	}
	//发送数据包,SENDPACKAGE
	private boolean SendPackage(int nAddr, byte[] pData)
	{
		int[] iEncodedLength = new int[1];
		byte[] encodedBuf = new byte[MAX_PACKAGE_SIZE + 20];
		int iLength = GetPackageLength(pData);
		if (iLength > MAX_PACKAGE_SIZE) return false;
		if (!EnCode(nAddr, pData, iLength, encodedBuf, iEncodedLength)) return false;
		if (iEncodedLength[0] > MAX_PACKAGE_SIZE) return false;
		if( LibUSBDownData(encodedBuf,iEncodedLength[0]) != 0) return false;
		return true;
	}
	//生成数据包,FILLPACKAGE
	private int FillPackage(byte[] pData, int nPackageType, int nLength, byte[] pContent)
	{
		if ((nLength < 0) || (nLength > MAX_PACKAGE_SIZE)) return 0;
		if ((nPackageType != CMD) && (nPackageType != DATA) && (nPackageType != ENDDATA)) return 0;
		nLength += 2;// 包体长度为命令或数据和检验和之和
		pData[0] = (byte)nPackageType;
		pData[1] = (byte)((nLength >> 8) & 0xFF);
		pData[2] = (byte)(nLength & 0xFF);
		if (nLength > 0)
		{
			for (int i = 0; i < nLength;i++ )pData[3 + i] = pContent[i];
		}
		return nLength + 3;// 总长度为包头加上包体
	}
	//确认响应包,VERIFYRESPONSEPACKAGE
	private int VerifyResponsePackage(byte nPackageType, byte[] pData){
		// Returns -3 when the package type differs. For RESPONSE it returns the confirmation code
		// at byte 3 as 0–255, with 0 meaning success. Any other type returns 0.
		if(pData[0] != nPackageType) return -3;
		if (nPackageType == RESPONSE)
		{
			return pData[3]&0xFF;
		}
		return 0;
	}
	//-----------MYMEMSET------------------------
	private void memset(byte[] pbuf, int size){
		for(int i=0;i<size;i++)pbuf[i] = 0;
	}
	//---------MYMEMCPY-----------------
	private void memcpy(byte[] dstbuf, int dstoffset, byte[] srcbuf, int srcoffset, int size){
		for(int i=0;i<size;i++)dstbuf[dstoffset + i] = srcbuf[srcoffset + i];
	}
	//---------MYMEMCMP-----------------
	private int memcmp(byte[] dstbuf, byte[] srcbuf, int size){
		for(int i=0;i<size;i++){
			if(dstbuf[i] != srcbuf[i]) return -1;
		}
		return 0;
	}

	//图像转换,FPIMAGETOBITMAP
	public int FPImageToBitmap(byte[] pImageData, byte[] pBitmap){
		memset(pBitmap,1078);
		pBitmap[0] = 0x42;//"BM"
		pBitmap[1] = 0x4D;
		pBitmap[10] = 0x36;
		pBitmap[11] = 0x04;
		pBitmap[14] = 0x28;
		pBitmap[26] = 0x01;
		pBitmap[28] = 0x08;
		if(m_ImageType == 1){
			int biWidth = STDIMAGE_X;
			// A negative height marks top-down rows in BMP. Example: -288 is 0xFFFFFEE0, stored as
			// E0 FE FF FF at bytes 22 to 25. At 256 pixels the rows need no padding.
			int biHeight = -STDIMAGE_Y;
			pBitmap[18] = (byte)((biWidth >> 0) & 0xFF);
			pBitmap[19] = (byte)((biWidth >> 8) & 0xFF);
			pBitmap[20] = (byte)((biWidth >> 16) & 0xFF);
			pBitmap[21] = (byte)((biWidth >> 24) & 0xFF);
			pBitmap[22] = (byte)((biHeight >> 0) & 0xFF);
			pBitmap[23] = (byte)((biHeight >> 8) & 0xFF);
			pBitmap[24] = (byte)((biHeight >> 16) & 0xFF);
			pBitmap[25] = (byte)((biHeight >> 24) & 0xFF);
		}
		else{
			int biWidth = RESIMAGE_X;
			int biHeight = -RESIMAGE_Y;
			pBitmap[18] = (byte)((biWidth >> 0) & 0xFF);
			pBitmap[19] = (byte)((biWidth >> 8) & 0xFF);
			pBitmap[20] = (byte)((biWidth >> 16) & 0xFF);
			pBitmap[21] = (byte)((biWidth >> 24) & 0xFF);
			pBitmap[22] = (byte)((biHeight >> 0) & 0xFF);
			pBitmap[23] = (byte)((biHeight >> 8) & 0xFF);
			pBitmap[24] = (byte)((biHeight >> 16) & 0xFF);
			pBitmap[25] = (byte)((biHeight >> 24) & 0xFF);
		}
		int j = 0;
		// 1024 bytes in steps of 4 give 256 entries; entry j is blue, green and red all set to j,
		// so pixel value j shows as grey level j.
		for(int i = 54;i < 1078;i += 4){
			pBitmap[i] = (byte)j;
			pBitmap[i + 1] = (byte)j;
			pBitmap[i + 2] = (byte)j;
			pBitmap[i + 3] = 0;
			j++;
		}
		if(m_ImageType == 1){
			bmpsize[0] = STDBMP_SIZE;
			memcpy(pBitmap,1078,pImageData, 0, STDRAW_SIZE); 
		}
		else{
			bmpsize[0] = RESBMP_SIZE;
			memcpy(pBitmap,1078,pImageData, 0, RESRAW_SIZE); 
		}
		return 0;
	}
	//错误处理函数,FPERR2STR
	public String FPErr2Str(int nErrCode){
		String sErrorString = "unknown error";
		switch(nErrCode){
			case -9:
				{ 
					sErrorString = "memory allocation failed";
					break; 
				}	
			case -8:
				{ 
					sErrorString = "Illegal file size";
					break; 
				}	
			case -7:
				{ 
					sErrorString = "The specified file does not exist";
					break;
				}	
			case -6:
				{ 
					sErrorString = "Failed to generate the specified file";
					break; 
				}	
			case -5:
				{ 
					sErrorString = "Invalid security level";
					break; 
				}	
			case -4:
				{ 
					sErrorString = "The buffer number is out of range or the flash template number is invalid";
					break;  
				}	
			case -3:
				{ 
					sErrorString = "Check sum error";
					break; 
				}	
			case -2:
				{ 
					sErrorString = "Failed to receive packet";
					break;
				}	
			case -1:
				{ 
					sErrorString = "Sending packet failed";
					break;
				}	
			case 0:
				{ 
					sErrorString = "Successful execution";
					break; 
				}	
			case 1:
				{ 
					sErrorString = "Packet receive error";
					break;
				}	
			case 2:
				{ 
					sErrorString = "There are no fingers on the sensor";
					break;  
				}	
			case 3:
				{ 
					sErrorString = "Failed to input fingerprint image";
					break; 
				}	
			case 4:
				{ 
					sErrorString = "The fingerprints are too light";
					break;  
				}	
			case 5:
				{ 
					sErrorString = "The fingerprints are too thick";
					break;
				}	
			case 6:
				{ 
					sErrorString = "The fingerprints are too messy";
					break; 
				}	
			case 7:
				{ 
					sErrorString = "Too few fingerprint features";
					break;  
				}	
			case 8:
				{ 
					sErrorString = "Fingerprint mismatch";
					break;
				}	
			case 9:
				{ 
					sErrorString = "No fingerprints found";
					break; 
				}
			case 10:
				{ 
					sErrorString = "Feature merge failed";
					break; 
				}	
			case 11:
				{ 
					sErrorString = "The address number is out of the range of fingerprint database";
					break;
				}	
			case 12:
				{ 
					sErrorString = "Error reading template from fingerprint Library";
					break;
				}	
			case 13:
				{ 
					sErrorString = "Failed to upload feature";
					break; 
				}	
			case 14:
				{ 
					sErrorString = "Module cannot receive subsequent packets";
					break; 
				}	
			case 15:
				{ 
					sErrorString = "Failed to upload image";
					break;  
				}	
			case 16:
				{ 
					sErrorString = "Failed to delete template";
					break;  
				}	
			case 17:
				{ 
					sErrorString = "Failed to empty fingerprint database";
					break;  
				}	
			case 18:
				{ 
					sErrorString = "Can't go to sleep";
					break;  
				}	
			case 19:
				{ 
					sErrorString = "password is incorrect";
					break;  
				}	
			case 20:
				{ 
					sErrorString = "System reset failed";
					break; 
				}	
			case 21:
				{ 
					sErrorString = "Invalid fingerprint image";
					break; 
				}	
			case 22:
				{ 
					sErrorString = "Online upgrade failed";
					break;  
				}	
			case 23:
				{ 
					sErrorString = "Remains or does not move";
					break;
				}	
			case 24:
				{ 
					sErrorString = "Indicates that there is an error in reading and writing flash";
					break; 
				}	
			case 25:
				{ 
					sErrorString = "Undefined error";
					break;
				}	
			case 26:
				{ 
					sErrorString = "Invalid register number";
					break;
				}	
			case 27:
				{ 
					sErrorString = "Register setting content error number";
					break; 
				}	
			case 28:
				{ 
					sErrorString = "Wrong page number of Notepad";
					break;
				}	
			case 29:
				{ 
					sErrorString = "Port operation failed";
					break;
				}	
			case 30:
				{ 
					sErrorString = "Failed to enroll";
					break; 
				}	
			case 31:
				{ 
					sErrorString = "Fingerprint database full";
					break;  
				}	
			case 32:
				{ 
					sErrorString = "Empty operation";
					break;  
				}	
			case 240:
				{ 
					sErrorString = "After receiving the instruction of subsequent packets correctly, reply with 0xf0";
					break; 
				}	
			case 241:
				{ 
					sErrorString = "There are instructions for subsequent data packets, which are answered with 0xf1";
					break; 
				}	
		}
		return sErrorString;
	}
	/**
	 * With no password set, tries two four-byte values from the native GetLinkInfo, indexes 1 and
	 * 2, in turn. Otherwise it sends m_password big-endian, so 0x12345678 is sent as 12 34 56 78.
	 * It returns 0 on the first value the module accepts and -1 otherwise.
	 */
	private int FPLinkDevice()
	{
		if( m_password == 0 ){
			byte[] linkInfo = new byte[4];
			GetLinkInfo(1,linkInfo);
			if( FPVfyDev(0xFFFFFFFF,linkInfo) == 0 ) return 0;
			GetLinkInfo(2,linkInfo);
			if( FPVfyDev(0xFFFFFFFF,linkInfo) == 0 ) return 0;
		}
		else{
			byte[] pwd = { (byte)((m_password>>24)&0xFF), (byte)((m_password>>16)&0xFF),
							(byte)((m_password>>8)&0xFF), (byte)((m_password)&0xFF) };
			if( FPVfyDev(0xFFFFFFFF,pwd) == 0 ) return 0;
		}
		return -1;
	}
	//打开设备,FPOPENDEVICE 
	public int FPOpenDevice()
	{
		// Returns 0 when opened, linked and the model read succeeded. Returns -1 if linking
		// failed, after closing the device. Returns -2 if the model read
		// failed, after closing the device. Returns -3 if USB could not be found, permitted or
		// opened.
		if( LibUSBOpen() ){
			// Set before linking, so FPCloseDevice on the failure paths below clears it again.
			g_IsOpen = true;
			if( FPLinkDevice() == 0){
				g_IsLink = true;			
				g_bExit = false;
				SystemClock.sleep(200);
				if( FPGetDeviceModel(0xFFFFFFFF,m_uDevModel) == 0 ){
					// Model byte 2 picks the sensor size. Example: 0x13 selects 256x360 and image
					// type 0, so the Fx* methods use the Ex commands. Unlisted values fall back to
					// 256x288.
					switch( m_uDevModel[2] ){
					case 1:case 2:
					case 0x11:case 0x12:case 0x14:
						ImageWidth = STDIMAGE_X;
						ImageHeight = STDIMAGE_Y;
						SetImageType(1);
						break;
					case 0x13:case 0x15:
					case 0x16:case 0x17:
						ImageWidth = RESIMAGE_X;
						ImageHeight = RESIMAGE_Y;
						SetImageType(0);
						break;
					default:
						ImageWidth = STDIMAGE_X;
						ImageHeight = STDIMAGE_Y;
						SetImageType(1);
						break;
					}return 0;
				}
				else{
					FPCloseDevice();
					return -2;
				}
			}
			else{
				FPCloseDevice();
				return -1;
			}
		}
		return -3;
	}
	//关闭设备,FPCLOSEDEVICE 	
	public int FPCloseDevice(){
		// LibUSBClose always returns true, so this returns 0 and clears both flags. The connection
		// object itself is kept.
		if (LibUSBClose()) {
			g_IsOpen = false;
			g_IsLink = false;
			return 0;
		}
		return -1;
	}
	//读取指纹图像,FPGETIMAGE
	public int FPGetImage(int nAddr){
		byte[] cCmd = new byte[10];
		byte[] iSendData = new byte[MAX_PACKAGE_SIZE];
		byte[] iGetData = new byte[MAX_PACKAGE_SIZE];
		memset(iSendData, MAX_PACKAGE_SIZE);
		memset(iGetData, MAX_PACKAGE_SIZE);
		cCmd[0] = GET_IMAGE;
		FillPackage(iSendData,CMD,1,cCmd);
		if(!SendPackage(nAddr,iSendData)) return -1;
		if(!GetPackage(iGetData,64,TIME_OUT)) return -2;
		return VerifyResponsePackage(RESPONSE,iGetData);
	}
	//快速读取指纹图像,FPGETIMAGEEX
	public int FPGetImageEx(int nAddr){
		byte[] cCmd = new byte[10];
		byte[] iSendData = new byte[MAX_PACKAGE_SIZE];
		byte[] iGetData = new byte[MAX_PACKAGE_SIZE];
		memset(iSendData, MAX_PACKAGE_SIZE);
		memset(iGetData, MAX_PACKAGE_SIZE);
		cCmd[0] = GETIMAGEX;
		FillPackage(iSendData,CMD,1,cCmd);
		if(!SendPackage(nAddr,iSendData)) return -1;
		if(!GetPackage(iGetData,64,TIME_OUT)) return -2;
		return VerifyResponsePackage(RESPONSE,iGetData);
	}
	//生成特征码,FPGENCHAR
	public int FPGenChar(int nAddr,int iBufferID){
		byte[] cCmd = new byte[10];
		byte[] iSendData = new byte[MAX_PACKAGE_SIZE];
		byte[] iGetData = new byte[MAX_PACKAGE_SIZE];
		memset(iSendData, MAX_PACKAGE_SIZE);
		memset(iGetData, MAX_PACKAGE_SIZE);
		cCmd[0] = GEN_CHAR;
		cCmd[1] = (byte)iBufferID;
		FillPackage(iSendData,CMD,2,cCmd);
		if(!SendPackage(nAddr,iSendData)) return -1;
		if(!GetPackage(iGetData,64,TIME_OUT)) return -2;
		return VerifyResponsePackage(RESPONSE,iGetData);
	}
	//快速生成特征码,FPGENCHAREX
	public int FPGenCharEx(int nAddr,int iBufferID){
		byte[] cCmd = new byte[10];
		byte[] iSendData = new byte[MAX_PACKAGE_SIZE];
		byte[] iGetData = new byte[MAX_PACKAGE_SIZE];
		memset(iSendData, MAX_PACKAGE_SIZE);
		memset(iGetData, MAX_PACKAGE_SIZE);
		cCmd[0] = GENCHAREX;
		cCmd[1] = (byte)iBufferID;
		FillPackage(iSendData,CMD,2,cCmd);
		if(!SendPackage(nAddr,iSendData)) return -1;
		if(!GetPackage(iGetData,64,TIME_OUT)) return -2;
		return VerifyResponsePackage(RESPONSE,iGetData);
	}
	//上传特征码,FPUPCHAR
	public int FPUpChar(int nAddr,int iBufferID,byte[] pTemplet,int[] iTempletLength){
		byte[] cContent = new byte[10];
		byte[] iSendData = new byte[MAX_PACKAGE_SIZE];
		memset(iSendData, MAX_PACKAGE_SIZE);
		if(iBufferID >0 && iBufferID <= 3){
			cContent[0] = UP_CHAR;
			cContent[1] = (byte)iBufferID;
			FillPackage(iSendData,CMD,2,cContent);
			if(!SendPackage(nAddr,iSendData)) return -1;
			iTempletLength[0] = 512;
			return LibUSBGetData(pTemplet,512,TIME_OUT);
		}
		else{
			return -4;
		}
	}
	//下传特征码,FPDOWNCHAR
	public int FPDownChar(int nAddr,int iBufferID,byte[] pTemplet,int iTempletLength){
		byte[] cContent = new byte[10];
		byte[] iSendData = new byte[MAX_PACKAGE_SIZE];
		memset(iSendData, MAX_PACKAGE_SIZE);
		if(iBufferID >0 && iBufferID <= 3){
			cContent[0] = DOWN_CHAR;
			cContent[1] = (byte)iBufferID;
			FillPackage(iSendData,CMD,2,cContent);
			if(!SendPackage(nAddr,iSendData)) return -1;
			// Always sends 512 bytes, whatever iTempletLength says; a shorter pTemplet is padded
			// with zeros.
			return LibUSBDownData1(Arrays.copyOf(pTemplet,512),512);
		}
		else{
			return -4;
		}
	}
	//比对特征码,FPMATCH
	public int FPMatch(int nAddr,int[] iScore){
		byte[] cCmd = new byte[10];
		byte[] iSendData = new byte[MAX_PACKAGE_SIZE];
		byte[] iGetData = new byte[MAX_PACKAGE_SIZE];
		memset(iSendData, MAX_PACKAGE_SIZE);
		memset(iGetData, MAX_PACKAGE_SIZE);
		cCmd[0] = MATCH;
		FillPackage(iSendData,CMD,1,cCmd);
		if(!SendPackage(nAddr,iSendData)) return -1;
		if(!GetPackage(iGetData,64,TIME_OUT)) return -2;
		int result = VerifyResponsePackage(RESPONSE,iGetData);
		int hi = (iGetData[4]>=0)?iGetData[4]:iGetData[4]+256;
		int lo = (iGetData[5]>=0)?iGetData[5]:iGetData[5]+256;
		iScore[0] = ((hi << 8) & 0xff00) + lo;
		return result;
	}
	//合并特征码,FPREGMODULE
	public int FPRegModule(int nAddr){
		byte[] cCmd = new byte[10];
		byte[] iSendData = new byte[MAX_PACKAGE_SIZE];
		byte[] iGetData = new byte[MAX_PACKAGE_SIZE];
		memset(iSendData, MAX_PACKAGE_SIZE);
		memset(iGetData, MAX_PACKAGE_SIZE);
		cCmd[0] = REG_MODULE;
		FillPackage(iSendData,CMD,1,cCmd);
		if(!SendPackage(nAddr,iSendData)) return -1;
		if(!GetPackage(iGetData,64,TIME_OUT)) return -2;
		return VerifyResponsePackage(RESPONSE,iGetData);
	}
	//上传指纹图像,FPUPIMAGE
	public int FPUpImage(int nAddr, byte[] pImageData, int[] iImageLength){
		byte[] cCmd = new byte[10];
		byte[] iSendData = new byte[MAX_PACKAGE_SIZE];
		memset(iSendData, MAX_PACKAGE_SIZE);
		cCmd[0] = UP_IMAGE;
		FillPackage(iSendData,CMD,1,cCmd);
		if(!SendPackage(nAddr,iSendData)) return -1;
		iImageLength[0] = STDRAW_SIZE;
		return LibUSBGetImage(pImageData,STDRAW_SIZE); 
	}
	//快速上传指纹图像,FPUPIMAGEEX
	public int FPUpImageEx(int nAddr, byte[] pImageData, int[] iImageLength){
		byte[] cCmd = new byte[10];
		byte[] iSendData = new byte[MAX_PACKAGE_SIZE];
		memset(iSendData, MAX_PACKAGE_SIZE);
		cCmd[0] = UPIMAGEX;
		FillPackage(iSendData,CMD,1,cCmd);
		if(!SendPackage(nAddr,iSendData)) return -1;
		iImageLength[0] = RESRAW_SIZE;
		return LibUSBGetImage(pImageData,RESRAW_SIZE);
	}
	//校验密码,FPVFYDEV
	public int FPVfyDev(int nAddr, byte[] pPassword){
		byte[] cContent = new byte[10];
		byte[] iSendData = new byte[MAX_PACKAGE_SIZE];
		byte[] iGetData = new byte[MAX_PACKAGE_SIZE];
		memset(iSendData, MAX_PACKAGE_SIZE);
		memset(iGetData, MAX_PACKAGE_SIZE);
		cContent[0] = VFY_PWD;
		cContent[1] = pPassword[0];
		cContent[2] = pPassword[1];
		cContent[3] = pPassword[2];
		cContent[4] = pPassword[3];
		FillPackage(iSendData,CMD,5,cContent);
		if(!SendPackage(nAddr,iSendData)) return -1;
		if(!GetPackage(iGetData,64,1000)) return -2;
		return VerifyResponsePackage(RESPONSE,iGetData);
	}
	//写记事本,FPWRITEINFO
	public int FPWriteInfo(int nAddr,int nPage,byte[] UserContent){
		byte[] cContent = new byte[256];
		byte[] iSendData = new byte[MAX_PACKAGE_SIZE];
		byte[] iGetData = new byte[MAX_PACKAGE_SIZE];
		memset(iSendData, MAX_PACKAGE_SIZE);
		memset(iGetData, MAX_PACKAGE_SIZE);
		cContent[0] = WRITE_NOTEPAD;
		cContent[1] = (byte)nPage;
		System.arraycopy(UserContent, 0, cContent, 2, 32);
		FillPackage(iSendData,CMD,34,cContent);
		if(!SendPackage(nAddr,iSendData)) return -1;
		if(!GetPackage(iGetData,64,TIME_OUT)) return -2;
		return VerifyResponsePackage(RESPONSE,iGetData);
	}
	//读记事本,FPREADINFO
	public int FPReadInfo(int nAddr, int nPage, byte[] UserContent){
		int result = 0;
		byte[] cContent = new byte[10];
		byte[] iSendData = new byte[MAX_PACKAGE_SIZE];
		byte[] iGetData = new byte[MAX_PACKAGE_SIZE];
		memset(iSendData, MAX_PACKAGE_SIZE);
		memset(iGetData, MAX_PACKAGE_SIZE);
		cContent[0] = READ_NOTEPAD;
		cContent[1] = (byte)nPage;
		FillPackage(iSendData,CMD,2,cContent);
		if(!SendPackage(nAddr,iSendData)) return -1;
		if(!GetPackage(iGetData,64,TIME_OUT)) return -2;
		result = VerifyResponsePackage(RESPONSE,iGetData);
		if(result != 0) return result;
		memcpy(UserContent, 0, iGetData, 4, 32);
		return result;
	}
	//读芯片卡号,FPREADCARDSN
	public int FPReadCardSn(int nAddr, byte[] cardsn){
		byte[] cCmd = new byte[10];
		byte[] iSendData = new byte[MAX_PACKAGE_SIZE];
		byte[] iGetData = new byte[MAX_PACKAGE_SIZE];
		memset(iSendData, MAX_PACKAGE_SIZE);
		memset(iGetData, MAX_PACKAGE_SIZE);
		cCmd[0] = READCARDSN;
		FillPackage(iSendData,CMD,1,cCmd);
		if(!SendPackage(nAddr,iSendData)) return -1;
		if(!GetPackage(iGetData,64,TIME_OUT)) return -2;
		int result = VerifyResponsePackage(RESPONSE,iGetData);
		if(result != 0) return result;
		memcpy(cardsn, 0, iGetData, 4, 5); 
		return result;
	}
	//初始化传感器,FPINITSENSOR
	public int FPInitSensor(int nAddr){
		byte[] cCmd = new byte[10];
		byte[] iSendData = new byte[MAX_PACKAGE_SIZE];
		byte[] iGetData = new byte[MAX_PACKAGE_SIZE];
		memset(iSendData, MAX_PACKAGE_SIZE);
		memset(iGetData, MAX_PACKAGE_SIZE);
		cCmd[0] = INITIAL_SENSOR;
		FillPackage(iSendData,CMD,1,cCmd);
		if(!SendPackage(nAddr,iSendData)) return -1;
		if(!GetPackage(iGetData,64,TIME_OUT)) return -2;
		return VerifyResponsePackage(RESPONSE,iGetData);
	}
	//读芯片型号,FPGETDEVICEMODEL
	public int FPGetDeviceModel(int nAddr, byte[] UserContent){
		int result = 0;
		byte[] cContent = new byte[10];
		byte[] iSendData = new byte[MAX_PACKAGE_SIZE];
		byte[] iGetData = new byte[MAX_PACKAGE_SIZE];
		memset(iSendData, MAX_PACKAGE_SIZE);
		memset(iGetData, MAX_PACKAGE_SIZE);
		cContent[0] = (byte)PS_GETDEVICETYPE;
		FillPackage(iSendData,CMD,1,cContent);
		if(!SendPackage(nAddr,iSendData)) return -1;
		if(!GetPackage(iGetData,64,TIME_OUT)) return -2;
		result = VerifyResponsePackage(RESPONSE,iGetData);
		if(result != 0) return result;
		memcpy(UserContent, 0, iGetData, 4, 4);
		return result;
	}
	//读软件版本,FPGETDEVICEVER
	public int FPGetDeviceVer(int nAddr, byte[] UserContent){
		int result = 0;
		byte[] cContent = new byte[10];
		byte[] iSendData = new byte[MAX_PACKAGE_SIZE];
		byte[] iGetData = new byte[MAX_PACKAGE_SIZE];
		memset(iSendData, MAX_PACKAGE_SIZE);
		memset(iGetData, MAX_PACKAGE_SIZE);
		cContent[0] = (byte)PS_GETDEVICEVER;
		FillPackage(iSendData,CMD,1,cContent);
		if(!SendPackage(nAddr,iSendData)) return -1;
		if(!GetPackage(iGetData,64,TIME_OUT)) return -2;
		result = VerifyResponsePackage(RESPONSE,iGetData);
		if(result != 0) return result;
		memcpy(UserContent, 0, iGetData, 4, 1);
		return result;
	}
	//读采集配置,FPGETUPCONFIG
	public int FPGetUpConfig(int nAddr, byte[] UserContent){
		int result = 0;
		byte[] cContent = new byte[10];
		byte[] iSendData = new byte[MAX_PACKAGE_SIZE];
		byte[] iGetData = new byte[MAX_PACKAGE_SIZE];
		memset(iSendData, MAX_PACKAGE_SIZE);
		memset(iGetData, MAX_PACKAGE_SIZE);
		cContent[0] = GETUPCONFIG;
		FillPackage(iSendData,CMD,1,cContent);
		if(!SendPackage(nAddr,iSendData)) return -1;
		if(!GetPackage(iGetData,64,TIME_OUT)) return -2;
		result = VerifyResponsePackage(RESPONSE,iGetData);
		if(result != 0) return result;
		memcpy(UserContent, 0, iGetData, 4, 2);
		return result;
	}
	//写采集配置,FPSETUPCONFIG
	public int FPSetUpConfig(int nAddr, byte imagefmt, byte isofmt){
		byte[] cContent = new byte[10];
		byte[] iSendData = new byte[MAX_PACKAGE_SIZE];
		byte[] iGetData = new byte[MAX_PACKAGE_SIZE];
		memset(iSendData, MAX_PACKAGE_SIZE);
		memset(iGetData, MAX_PACKAGE_SIZE);
		cContent[0] = SETUPCONFIG;
		cContent[1] = imagefmt;
		cContent[2] = isofmt;
		FillPackage(iSendData,CMD,3,cContent);
		if(!SendPackage(nAddr,iSendData)) return -1;
		// Waits 1000 ms for the reply, which only type 2 transfers apply.
		if(!GetPackage(iGetData,64,1000)) return -2;
		return VerifyResponsePackage(RESPONSE,iGetData);
	}
	//打开设备
	public int OpenDevice(){
		// Posts nothing; callers get the FPOpenDevice code directly.
		return FPOpenDevice();
	}

	//关闭设备
	public int CloseDevice(){
		// The worker is stopped first, so no polling loop keeps sending commands while the
		// connection closes.
		StopWork();
		return FPCloseDevice();
	}
	//中断当前操作
	public void StopWork(){
		if (!g_bIsStart) return;
		g_bExit = true;
		for (int i = 0; i < 30; i++){ 
			SystemClock.sleep(50); 
			if( !g_bExit ) break;
		}
	}
	/**
	 * Runs one worker flow chosen by its NCM code on a separate thread. Every flow polls the
	 * sensor every 100 ms and gives up after more than 100 polls with message (8,0), or ends
	 * quietly on a stop request.
	 */
	public class WorkThread implements Runnable {
		private int  worktype = 0;
		/**
		 * g_bIsStart is set in the constructor, before the thread runs, so another start request
		 * in between already sees the work as running. g_bExit is cleared there too, so a stop
		 * request that came after the last worker ended does not end this one.
		 */
		public      WorkThread(int work) { g_bIsStart = true; g_bExit = false; worktype = work; }
		public void run() {
		    // The counter is reset at the start of each run, so each flow begins with a full
		    // ten-second budget.
		    g_iTimeCount = 0;
			switch(worktype){
			case NCM_IMAGE:
				{
					//采集指纹图像
					if( g_IsOpen && g_IsLink){
						int ret = 1;
						// Capture flow posts (2,1) when polling starts, then (7,0) and (4,1) when
						// an image is uploaded and turned into a bitmap, or (4,0) if the upload
						// fails.
						PostNclMsg(2,1);
						for (;;){
							ret = FxGetImage(0xFFFFFFFF);
							if (ret == 0){
								if( FxUpImage(0xFFFFFFFF, rawdata, rawsize) == 0){
									FPImageToBitmap(rawdata, bmpdata);
									PostNclMsg(7,0);
									PostNclMsg(4,1);
								}
								else PostNclMsg(4,0);
								break;
							}
							SystemClock.sleep(100);
							g_iTimeCount++;
							// More than 100 ticks of 100 ms is about 10.1 seconds plus the time
							// spent in the capture commands.
							if(g_iTimeCount>100){
								g_iTimeCount=0;
								PostNclMsg(8,0);
								break;
							}
							if( g_bExit ){
								// Clearing the flag tells StopWork the request was seen.
								g_bExit=false;
								break;
							}
						}
					}
					else PostNclMsg(1,-2);
					break;
				}
			// Enrolment captures into buffer 1 and waits for the finger to leave. It then captures
			// into buffer 2, merges the two with FPRegModule and uploads the merged template from
			// buffer 1 into refdata. It posts (3,1) after each capture and (6,1) or (6,0) for the
			// outcome, with refsize set to 0 on failure.
			case NCM_ENROL: 
				{	
					//登记指纹模板
					if( g_IsOpen && g_IsLink){
						int ret = 1;
						PostNclMsg(2,1);
						for (;;){
							ret = FxGetImage(0xFFFFFFFF);
							if (ret == 0){
								PostNclMsg(3,1);
								if (bUpImage){
								  if ( FxUpImage(0xFFFFFFFF, rawdata, rawsize) != 0 ){
									 refsize[0] = 0;
									 PostNclMsg(6,0);
									 break;
								  }
								  FPImageToBitmap(rawdata, bmpdata);
								  PostNclMsg(7,0);
								}
								if( FxGenChar(0xFFFFFFFF, 0x01) != 0 ){
									refsize[0] = 0;
									PostNclMsg(6,0);
									break;
								}
								// Reset so the wait for the finger to lift gets its own ten-second
								// budget.
								g_iTimeCount = 0;
								//等待手指离开
								for(;;){
									SystemClock.sleep(100);
									g_iTimeCount++;
									if(g_iTimeCount>100){
										g_iTimeCount=0;
										PostNclMsg(8,0);
										// Returning from run skips the final clear at the end of
										// run, so g_bIsStart has to be cleared here.
										g_bIsStart = false;
										return;
									}
									if( g_bExit ){
										g_bExit=false;
										g_bIsStart = false;
										return;
									}
									ret = FxGetImage(0xFFFFFFFF);
									// A non-zero code means no image was taken, which the loop
									// reads as the finger having left the sensor.
									if (ret != 0) break;
								}
								// Posts (2,2) as the second capture phase starts, with the counter
								// reset again.
								PostNclMsg(2,2);
								g_iTimeCount = 0;
								for (;;){
									ret = FxGetImage(0xFFFFFFFF);
									if (ret == 0){
										PostNclMsg(3,1);
										if (bUpImage){
										  if ( FxUpImage(0xFFFFFFFF, rawdata, rawsize) != 0 ){
											 refsize[0] = 0;
											 PostNclMsg(6,0);
											 break;
										  }
										  FPImageToBitmap(rawdata, bmpdata);
										  PostNclMsg(7,0);
										}
										if( FxGenChar(0xFFFFFFFF, 0x02) != 0 ){
											refsize[0] = 0;
											PostNclMsg(6,0);
											break;
										}
										if( FPRegModule(0xFFFFFFFF) != 0 ){
											refsize[0] = 0;
											PostNclMsg(6,0);
											break;
										}
										// FPUpChar sets refsize to 512 before it reads.
										if( FPUpChar(0xFFFFFFFF, 0x01, refdata, refsize) == 0 ){
											PostNclMsg(6,1);
										}else
										{
											PostNclMsg(6,0);
										}
										break;
									}
									SystemClock.sleep(100);
									g_iTimeCount++;
									if(g_iTimeCount>100){
										g_iTimeCount=0;
										PostNclMsg(8,0);
										g_bIsStart = false;
										return;
									}
									if( g_bExit ){
										g_bExit=false;
										g_bIsStart = false;
										return;
									}
								}
								// Leaves the outer polling loop once the second phase ends,
								// whatever its outcome.
								break;
							}
							SystemClock.sleep(100);
							g_iTimeCount++;
							if(g_iTimeCount>100){
								g_iTimeCount=0;
								PostNclMsg(8,0);
								break;
							}
							if( g_bExit ){
								g_bExit=false;
								break;
							}
						}
					}
					else PostNclMsg(1,-2);
					break;
				}
			// Captures once, extracts features into buffer 1 and uploads them into matdata. It
			// posts (3,1) after the capture and (5,1) or (5,0) for the outcome.
			case NCM_GENCHAR:
				{
					//生成一个特征
					if( g_IsOpen && g_IsLink){
						int ret = 1;
						PostNclMsg(2,1);
						for (;;){
							ret = FxGetImage(0xFFFFFFFF);
							if (ret == 0){
								PostNclMsg(3,1);
								if (bUpImage){
								  if ( FxUpImage(0xFFFFFFFF, rawdata, rawsize) != 0 ){
									 PostNclMsg(5,0);
									 break;
								  }
								  FPImageToBitmap(rawdata, bmpdata);
								  PostNclMsg(7,0);
								}
								if( FxGenChar(0xFFFFFFFF, 0x01) != 0 ){
									matsize[0] = 0;
									PostNclMsg(5,0);
									break;
								}
								if( FPUpChar(0xFFFFFFFF, 0x01, matdata, matsize) == 0 ){
									// FPUpChar stored 512, but the size is reported as 256, the
									// same length GetTemplateByGen copies.
									matsize[0] = 256;
									PostNclMsg(5,1);
								}else{
									PostNclMsg(5,0);
								}
								break;
							}
							SystemClock.sleep(100);
							g_iTimeCount++;
							if(g_iTimeCount>100){
								g_iTimeCount=0;
								PostNclMsg(8,0);
								break;
							}
							if( g_bExit ){
								g_bExit=false;
								break;
							}
						}
					}
					else PostNclMsg(1,-2);
					break;
				}
			}
			// Reached by every path that breaks out of the switch; the early returns in the
			// enrolment flow clear the flag themselves.
			g_bIsStart = false;	
		  }
	}
	//扫描仪状态改变时处理 PostNclMsg
	private void PostNclMsg(int sdkmsg, int psdkresult)
	{
		mHandler.obtainMessage(sdkmsg,psdkresult,-1).sendToTarget();
	}

	//---------- 全部接口定义 ----------
	//注册USB监听服务
	public void ResumeRegister(){
		mPermissionIntent = PendingIntent.getBroadcast(pContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
		filter=new IntentFilter(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED); 
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		pContext.registerReceiver(mUsbReceiver, filter);
	}
	//取消USB监听服务
	public void PauseUnRegister(){
		// mUsbReceiver is a final field and never null. Android throws IllegalArgumentException
		// when unregistering a receiver that is not registered, so call this only after
		// ResumeRegister.
		if(mUsbReceiver != null)  pContext.unregisterReceiver(mUsbReceiver); 
	}
	//设置应用程序环境指针和管理器句柄
	public void SetContextHandler(Context parentContext, Handler handler)
	{
		pContext = parentContext;
		mHandler=handler;
	}
	//设置图像格式
	public void SetImageType(int imgType){ 
		// Changes which commands the Fx* methods send and which sizes the bitmap and raw getters
		// use. FPOpenDevice overwrites it from the device model.
		m_ImageType = imgType;
	}
	//设置指纹仪配置
	public int SetDeviceConfig(byte imagefmt, byte isofmt){
		return FPSetUpConfig(0xFFFFFFFF, imagefmt, isofmt);
	}
	//获得标准模板1
	public byte[] GetIsoTemplateByGen(){
		// Converts matdata, the template from the last GenerateTemplate run, with FPFormat; the
		// ByEnl variants below use refdata from enrolment instead.
		return FPFormat.getInstance().To_Iso19794_2005(matdata);
	}
	//获得标准模板2
	public byte[] GetIsoTemplateByEnl(){
		return FPFormat.getInstance().To_Iso19794_2005(refdata);
	}
	//获得标准Base64码1
	public String GetIsoBase64ByGen(){
		return FPFormat.getInstance().To_Iso19794_2005_Base64(matdata);
	}
	//获得标准Base64码2
	public String GetIsoBase64ByEnl(){
		return FPFormat.getInstance().To_Iso19794_2005_Base64(refdata);
	}
	public String toBase64(byte[] data){
		// Flag 0 is Base64.DEFAULT, which inserts line breaks in long output; toBytes decodes with
		// the same flag.
		return android.util.Base64.encodeToString(data, 0, data.length,0);
	}
	public byte[] toBytes(String base64){
		return android.util.Base64.decode(base64, 0);
	}
	//初始化比对算法
	public boolean InitMatch(){
		FPMatch.getInstance().InitMatch(0);
		return false;
	}
	//匹配指纹算法
	public int MatchTemplate(byte[] piFeatureA, byte[] piFeatureB){
		int at = FPFormat.getInstance().GetDataType(piFeatureA);
		int bt = FPFormat.getInstance().GetDataType(piFeatureB);
		if ( (at == FPFormat.STD_TEMPLATE)&&(bt == FPFormat.STD_TEMPLATE)) 
			return FPMatch.getInstance().MatchTemplate(piFeatureA,piFeatureB);
		byte[] adat = new byte[256];
		byte[] bdat = new byte[256];
		FPFormat.getInstance().AnsiIsoToStd(piFeatureA, adat, FPFormat.ISO_19794_2005);
		FPFormat.getInstance().AnsiIsoToStd(piFeatureB, bdat, FPFormat.ISO_19794_2005);
		return FPMatch.getInstance().MatchTemplate(adat,bdat);
	}
	//指纹仪是否支持射频卡功能
	public int IsSupportCard(){
		// The IsSupport* checks read bytes of m_uDevModel, which stay zero until a model read
		// succeeds, so they return 0 before the device is opened.
		if( m_uDevModel[0] == 1 ) return 1;
		else  return 0;
	}
	//指纹仪是否支持扩展存储Flash
	public int IsSupportFlash(){
		if( m_uDevModel[0] == 5 ) return 1;
		else  return 0;
	}
	//指纹仪是否支持蓝牙功能
	public int IsSupportBluetooth(){
		if( m_uDevModel[1] == 2 ) return 1;
		else  return 0;
	}
	//写指纹仪用户信息区
	public int WriteUserInfo(byte[] UserContent){
		// User information lives on notepad page 5; ReadUserInfo reads the same page.
		return FPWriteInfo(0xFFFFFFFF, 5, UserContent);
	}
	//读指纹仪用户信息区
	public int ReadUserInfo(byte[] UserContent){
		return FPReadInfo(0xFFFFFFFF, 5, UserContent);
	}
	//读指纹仪型号
	public int GetDeviceModel(){ 
		// Packs the model bytes little-endian, byte 0 lowest. Example: 01 02 13 00 gives
		// 0x00130201.
		return ( (m_uDevModel[0]&0xFF) | ((m_uDevModel[1]&0xFF)<<8) | ((m_uDevModel[2]&0xFF)<<16) | ((m_uDevModel[3]&0xFF)<<24) );
	}	

	//获取硬件信息
	public native void GetLinkInfo(int index, byte[] info);
	//本地库装载
	static {
		// Runs when the class is initialised; if the library is missing, loading throws
		// UnsatisfiedLinkError and the class cannot be used.
		System.loadLibrary("fpinit");
	}
	//扫描仪操作
	//采集图像
	public int CaptureImage(){
		// Stops any running worker, then starts a capture worker only if none is still running. It
		// returns 0 either way, and the results arrive through the handler. EnrolTemplate and
		// GenerateTemplate follow the same pattern.
		StopWork();
		if (!g_bIsStart){
			Thread workThread = new Thread(new WorkThread(NCM_IMAGE));
			workThread.start();
		}
		return 0;
	}
	//登记模板
	public int EnrolTemplate(){
		StopWork();
		if (!g_bIsStart){
			Thread workThread = new Thread(new WorkThread(NCM_ENROL));
			workThread.start();
		}
		return 0;
	}
	//生成特征
	public int GenerateTemplate(){
		StopWork();
		if (!g_bIsStart){
			Thread workThread = new Thread(new WorkThread(NCM_GENCHAR));
			workThread.start();
		}
		return 0;
	}
	//模块内1:1比对，返回分数
	public int MatchTemplateInModule(byte[] ptep1dat, int ptep1size, byte[] ptep2dat, int ptep2size){
		int[] matval = new int[1];
		if( FPDownChar(0xFFFFFFFF, 1, ptep1dat, ptep1size) != 0 ) return 0;
		if( FPDownChar(0xFFFFFFFF, 2, ptep2dat, ptep2size) != 0 ) return 0;
		int ret = FPMatch(0xFFFFFFFF, matval);
		if( ret == 0 ) return matval[0];
		return 0;
	}
	public int GetRawImage(byte[] lprawdata, int[] lpsize){
		// lprawdata must hold the raw size of the current type, 73728 or 92160 bytes.
		if(m_ImageType == 1){
			lpsize[0] = STDRAW_SIZE;
			memcpy(lprawdata, 0, rawdata, 0, STDRAW_SIZE);
		}
		else{
			lpsize[0] = RESRAW_SIZE;
			memcpy(lprawdata, 0, rawdata, 0, RESRAW_SIZE);
		}
		return 0;
	}
	public int GetBmpImage(byte[] lpbmpdata, int[] lpsize){
		// lpbmpdata must hold 74806 bytes for type 1 or 93238 bytes otherwise, the raw size plus
		// 1078.
		if(m_ImageType == 1){
			lpsize[0] = STDBMP_SIZE;
			memcpy(lpbmpdata, 0, bmpdata, 0, STDBMP_SIZE);
		}
		else{
			lpsize[0] = RESBMP_SIZE;
			memcpy(lpbmpdata, 0, bmpdata, 0, RESBMP_SIZE);
		}
		return 0;
	}
	public int GetTemplateByEnl(byte[] lptemplate, int[] lpsize){
		// Copies the 512-byte enrolment template from refdata, whether or not an enrolment has
		// succeeded.
		lpsize[0] = 512;
		memcpy(lptemplate, 0, refdata, 0, 512);
		return 0;
	}
	public int GetTemplateByGen(byte[] lptemplate, int[] lpsize){
		// Copies the first 256 bytes of matdata, matching the size the template flow reports.
		lpsize[0] = 256;
		memcpy(lptemplate, 0, matdata, 0, 256);
		return 0;
	}
	public int InitSensor(){
		// Returns 1 on success and 0 on any failure, the reverse of the FP* convention where 0
		// means success; ReadCardSn does the same.
		if( FPInitSensor(0xFFFFFFFF) == 0 ) return 1;
		return 0;
	}
	public int ReadCardSn(byte[] cardsn){
		if( FPReadCardSn(0xFFFFFFFF, cardsn) == 0 ) return 1;
		return 0;
	}
	//按图像类型选择普通或快速指令
	public int FxGetImage(int nAddr){
		// Image type 1 uses the plain command and any other type the Ex command; FxUpImage follows
		// the same rule.
		if(m_ImageType == 1) return FPGetImage(nAddr);
		return FPGetImageEx(nAddr);
	}
	public int FxGenChar(int nAddr, int iBufferID){
		// Always sends to address 0xFFFFFFFF, whatever nAddr is.
		if(m_ImageType == 1) return FPGenChar(0xFFFFFFFF, iBufferID);
		return FPGenCharEx(0xFFFFFFFF, iBufferID);
	}
	public int FxUpImage(int nAddr, byte[] pImageData, int[] iImageLength){
		if(m_ImageType == 1) return FPUpImage(nAddr, pImageData, iImageLength);
		return FPUpImageEx(nAddr, pImageData, iImageLength);
	}
}
