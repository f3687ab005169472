package app.monitor.protocol;

import java.math.BigInteger;
import java.util.UUID;

public class ProtocolUtility {
    private static byte[] mBuffer=null;
    private static short mProtocolCommand=0;
    private static short mProtocolResCode=0;
    private static short mProtocolPayLoadlen=0;
    private static int mProtocolIdx=0;

	private static byte[] mPayLoad=null;
	private static int subPage = 0;

	private static int mCPUFrequency = 0;
	private static int mCPUOcMode = 0;
	private static int mCPUUsage = 0;
	private static int mGPU1Frequency = 0;
	private static int mGPU1OcMode = 0;
	private static int mGPU1Usage = 0;
	private static int mGPU2Frequency = 0;
	private static int mGPU2OcMode = 0;
	private static int mGPU2Usage = 0;
	private static int mGPU3Frequency = 0;
	private static int mGPU3OcMode = 0;
	private static int mGPU3Usage = 0;
	private static int mGPU4Frequency = 0;
	private static int mGPU4OcMode = 0;
	private static int mGPU4Usage = 0;
	private static int mEthernetUpload = 0;
	private static int mEthernetUploadUnit = 0;
	private static int mEthernetDownload = 0;
	private static int mEthernetDownloadUnit = 0;
	private static int mWiFiUpload = 0;
	private static int mWiFiUploadUnit = 0;
	private static int mWiFiDownload = 0;
	private static int mWiFiDownloadUnit = 0;
	private static int mRAMUsage = 0;
	private static int mCPUFanSpeed = 0;
	private static int mGPU1FanSpeed = 0;
	private static int mGPU2FanSpeed = 0;
	private static int mGPU3FanSpeed = 0;
	private static int mGPU4FanSpeed = 0;
	private static int mCPUTemperature = 0;
	private static int mGPU1Temperature = 0;
	private static int mGPU2Temperature = 0;
	private static int mGPU3Temperature = 0;
	private static int mGPU4Temperature = 0;
	private static int mSystemTemperature = 0;
	private static int mFanControlStatus = 0;

	// values taken from a command 0x01 (device info) response
	private static int mPairResult = -1;
	private static int mMachineType = -1;
	private static int mGpuCount = -1;
	private static int mCpuFanCount = -1;
	private static int mGpuFanCount = -1;
	private static int mCpuOcSupport = -1;
	private static int mGpuOcSupport = -1;
	private static int mHotkeySupport = -1;
	private static int mLightingSupport = -1;
	private static int mKeyboardBacklightSupport = -1;
	private static int mTrueHarmonySupport = -1;
	private static int mSilentModeSupport = -1;

	private static int mMicrophoneMode = 0;
	private static int mSpeakerMode = 0;
	private static int mKeyboardLightness = 0;

	private static String[] mSubPage1List;
	private static String[] mSubPage2List;
	private static String[] mSubPage3List;
	private static String[] mSubPage4List;
	private static String[] mSubPage5List;

	private static String mTuningSplitTmp = "-";
	private static String mTuningField0 = "-";
	private static String mTuningField1 = "-";
	private static String mTuningField2 = "-";
	private static String mTuningField3 = "-";
	private static String mTuningField4 = "-";

    public static byte[] buffer1 =new byte[20];
    public static boolean bHandShakeHELLO_OK =false;
    public static boolean bHEARTBEAT =false;
    public static boolean bStatusFlag =false;

    public static boolean bAccount=false;

    public static int nCountGetConfig;
    public static int nTimeoutGetConfig;
    public static int lastRespRes=0;

    // pending requests: set by the pages; RemoteControlSocket sends them and clears the flags
    public static boolean fanModeRequested;
    public static int requestedFanMode;
    public static boolean keyboardLevelRequested;
    public static int requestedKeyboardLevel;
    public static boolean PAGE_TUNING;
    // read by RemoteControlSocket; nothing sets them
    public static boolean PAGE_MONITOR;
    public static int PageID_On;
    public static byte[] pah;

    // set by MobileService when it starts; nothing reads them
    public static boolean initialized;
    public static int connectionMethod;
    public static byte[] deviceName;

    public static int getGpuCount() {
        return mGpuCount;
    }

	public static String bytesToHex(byte[] NewValue)
	{
		String strRtn = "";
		for (int i = 0; i < NewValue.length; i++) {
	            String strHex = Integer.toString((NewValue[i] & 0xff) + 256, 16).substring(1);
	            strRtn+=strHex;
	        }
	    return strRtn;		
	}

    public static String getTuningField0() {
        return mTuningField0;
    }

    public static String[] getSubPage1List() {
        return mSubPage1List;
    }

    public static int getKeyboardLightnessLevel() {
        return mKeyboardLightness/25;
    }

    public static String[] getSubPage4List() {
        return mSubPage4List;
    }

    public static String getTuningField3() {
        return mTuningField3;
    }

    public static byte[] getPayLoad() {
        return mPayLoad;
    }

    public static int getPairResult() {
        return mPairResult;
    }

    public static int getRamUsage() {
        return mRAMUsage;
    }

    public static short getResCode() {
        return mProtocolResCode;
    }

    public static int getSubPage() {
        return subPage;
    }

    public static int getSystemTemperature() {
        return mSystemTemperature;
    }

    public static String getTuningField4() {
        return mTuningField4;
    }

    public static int getWifiDownload() {
        return mWiFiDownload;
    }

    public static int getWifiDownloadUnit() {
        return mWiFiDownloadUnit;
    }

    public static int getWifiUpload() {
        return mWiFiUpload;
    }

    public static int getWifiUploadUnit() {
        return mWiFiUploadUnit;
    }

    public static int getTrueHarmonySupport() {
        return mTrueHarmonySupport;
    }

    public static int getCpuOcSupport() {
        return mCpuOcSupport;
    }

    public static int getSilentModeSupport() {
        return mSilentModeSupport;
    }

    public static int getGpuOcSupport() {
        return mGpuOcSupport;
    }

    public static int getHotkeySupport() {
        return mHotkeySupport;
    }

    public static int getKeyboardBacklightSupport() {
        return mKeyboardBacklightSupport;
    }

    public static int getLightingSupport() {
        return mLightingSupport;
    }

    public static int getMachineType() {
        return mMachineType;
    }

    public static byte[] uuidToBytes(String uuid) {
        return uuidStringToBytes(uuid);
    }

	public static void resetFanCounts() {
		mCpuFanCount = -1;
		mGpuFanCount = -1;
		
	}

    private static byte[] shortToOneByte(short payLen) {
        int length = 1;
        byte[] buffer= new byte[length];
        for (int i = length-1; i >=0; i--) {
            buffer[i] = (byte)(payLen&0xff);
            payLen >>= 8;
        }

        return buffer;
    }
   
	private static byte[] intToBytes(int payLen)
	{
		int nLen=4;
		byte[] bLen = new byte[nLen];
		for(int i=nLen-1;i>=0;i--)
		{
			bLen[i]= (byte) (payLen&0xFF);
			payLen>>=8;
		}
		return bLen; 
	}
	
	public static byte[] macToBytes(String mac)
	{
	    String[] mac_str_ar=mac.split(":");
	    byte[] b_mac_ar=new byte[mac_str_ar.length];
	    for(int x=0;x<mac_str_ar.length;x++)
	    {
	    BigInteger bi = new BigInteger(mac_str_ar[x], 16);
	    byte[] bb=bi.toByteArray();
	    b_mac_ar[x]=bb[bb.length-1];
	    }

	    return b_mac_ar;
	}
	
	public static String[] getSubPage5List() {
        return mSubPage5List;
    }

    public static int getCpuFanCount() {
        return mCpuFanCount;
    }

	public static int getCpuFanSpeed() {
        return mCPUFanSpeed;
    }
    
	public static int getCpuFrequency() {
        return mCPUFrequency;
    }

	public static int getCpuOcMode() {
        return mCPUOcMode;
    }

	public static String getTuningField1() {
        return mTuningField1;
    }

	public static String[] getSubPage2List() {
        return mSubPage2List;
    }

	public static int getCpuTemperature() {
        return mCPUTemperature;
    }

	public static int getCpuUsage() {
        return mCPUUsage;
    }

    public static short getCommand()
    {
        return ProtocolUtility.mProtocolCommand;
    }

    public static int getEthernetDownload() {
        return mEthernetDownload;
    }

    public static int getEthernetDownloadUnit() {
        return mEthernetDownloadUnit;
    }

    public static int getEthernetUpload() {
        return mEthernetUpload;
    }

    public static int getEthernetUploadUnit() {
        return mEthernetUploadUnit;
    }

    public static int getFanControlStatus() {
        return mFanControlStatus;
    }

    public static int getGpuFanSpeed(int nGPUID) {
    	int nRet=mGPU1FanSpeed;
		switch(nGPUID){
		case 0:
			nRet=mGPU1FanSpeed;
			break;
		case 1:
			nRet=mGPU2FanSpeed;
			break;
		case 2:
			nRet=mGPU3FanSpeed;
			break;
		case 3:
			nRet=mGPU4FanSpeed;
			break;
		default:
			break;
		}
		return nRet;
    	
    }

    public static int getGpuFrequency (int nGPUID) {
    	int nRet=mGPU1Frequency;
		switch(nGPUID){
		case 0:
			nRet=mGPU1Frequency;
			break;
		case 1:
			nRet=mGPU2Frequency;
			break;
		case 2:
			nRet=mGPU3Frequency;
			break;
		case 3:
			nRet=mGPU4Frequency;
			break;
		default:
			break;
		}
		return nRet;
       
    }

    public static int getGpuOcMode(int nGPUID) {
    	int nRet=mGPU1OcMode;
		switch(nGPUID){
		case 0:
			nRet=mGPU1OcMode;
			break;
		case 1:
			nRet=mGPU2OcMode;
			break;
		case 2:
			nRet=mGPU3OcMode;
			break;
		case 3:
			nRet=mGPU4OcMode;
			break;
		default:
			break;
		}
		return nRet;
    }

    public static int getGpuTemperature(int nGPUID) {
    	int nRet=mGPU1Temperature;
		switch(nGPUID){
		case 0:
			nRet=mGPU1Temperature;
			break;
		case 1:
			nRet=mGPU2Temperature;
			break;
		case 2:
			nRet=mGPU3Temperature;
			break;
		case 3:
			nRet=mGPU4Temperature;
			break;
		default:
			break;
		}
		return nRet;
    } 

    public static int getGpuUsage(int nGPUID) {
    	int nRet=mGPU1Usage;
		switch(nGPUID){
		case 0:
			nRet=mGPU1Usage;
			break;
		case 1:
			nRet=mGPU2Usage;
			break;
		case 2:
			nRet=mGPU3Usage;
			break;
		case 3:
			nRet=mGPU4Usage;
			break;
		default:
			break;
		}
		return nRet;
    }

    public static int getGpuFanCount() {
        return mGpuFanCount;
    }

    public static String getTuningField2() {
        return mTuningField2;
    }

    public static String[] getSubPage3List() {
        return mSubPage3List;
    }

	private static void append(byte[] bData)
	{
		AppLogger.logDebug("ProtocolUtility","      this object len :"+bData.length);
		AppLogger.logDebug("ProtocolUtility","      this mProtocolIdx is :"+mProtocolIdx);
		for(int i=mProtocolIdx;i<bData.length+mProtocolIdx;i++)
	    {
			mBuffer[i]=bData[i-mProtocolIdx];
	    }
		mProtocolIdx+=bData.length;
	}

	// reads two bytes as a little-endian unsigned 16-bit value
	public static int readUnsignedShort(byte[]bData,int nIdx) {
		int nFirstByte = (0x000000FF & bData[nIdx + 1]);
		int nSecondByte = (0x000000FF & bData[nIdx]);
		return (nFirstByte << 8 | nSecondByte);
	}
	
	 public synchronized static byte[] buildPacket(byte[] mGuid,
			 short mVersion,
			 short mHdrLen,
			 short mCommand,
			 short mResCode,
			 short mPayLoadLen,
			 short mClientOS,
			 short mSubPage,
			 int mHSeq,
			 int mTotal,
			 byte[] mMacAddr,
			 short mNotification,
			 short mDummy2,
			 byte[] mPayload)

    {

		 String strGUID=null;
        mBuffer=null;
        mProtocolIdx=0;
        mBuffer= new byte[128];
	        try {
	           strGUID=bytesToHex(mGuid);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
            AppLogger.logDebug("ProtocolUtility","1. getGUID (16 bytes)        : "+strGUID);
	        append(mGuid);
            AppLogger.logDebug("ProtocolUtility","   setGUID :"+mGuid.length+" (bytes)    ...END");
            
            
	        AppLogger.logDebug("ProtocolUtility","2. getVersion (1 byte)       : "+mVersion);
	        byte[] bVersion= shortToOneByte(mVersion);
	        append(bVersion);
	        AppLogger.logDebug("ProtocolUtility","   setVersion :"+bVersion.length+" (bytes)  ...END");

	        AppLogger.logDebug("ProtocolUtility","3. getHdrLen (1 byte)        : "+mHdrLen);
	        byte[] bHdrLen= shortToOneByte(mHdrLen);
	        append(bHdrLen);
	        AppLogger.logDebug("ProtocolUtility","   setHdrLen :"+bHdrLen.length+" (bytes)   ...END");

	        AppLogger.logDebug("ProtocolUtility","4. getCommand (1 byte)       : "+mCommand);
	        byte[] bCommand= shortToOneByte(mCommand);
	        append(bCommand);
	        AppLogger.logDebug("ProtocolUtility","   setCommand :"+bCommand.length+" (bytes)  ...END");

            AppLogger.logDebug("ProtocolUtility","5. getResCode (1 byte)       : "+mResCode);
	        byte[] bResCode= shortToOneByte(mResCode);
	        append(bResCode);
            AppLogger.logDebug("ProtocolUtility","   setResCode :"+bResCode.length+" (bytes)  ...END");

	        AppLogger.logDebug("ProtocolUtility","6. getPaylLen (2 bytes)      : "+mPayLoadLen);
	        byte[] bPayloadLen= shortToBytes(mPayLoadLen);
	        append(bPayloadLen);
	        AppLogger.logDebug("ProtocolUtility","   setPaylLen :"+bPayloadLen.length+" (bytes)  ...END");

            AppLogger.logDebug("ProtocolUtility","7.1. getClientOS (1 bytes)     : "+mClientOS);
            byte[] bClientOS= shortToOneByte(mClientOS);
            append(bClientOS);
            AppLogger.logDebug("ProtocolUtility","   getClientOS :"+bClientOS.length+" (bytes)  ...END");
            
            AppLogger.logDebug("ProtocolUtility","7.2. getSubPage (1 bytes)     : "+mSubPage);
            byte[] bSubPage= shortToOneByte(mSubPage);
            append(bSubPage);
            AppLogger.logDebug("ProtocolUtility","   getSubPage :"+bSubPage.length+" (bytes)  ...END");

            AppLogger.logDebug("ProtocolUtility","8. getSequence (4 bytes)     : "+mHSeq);
	        byte[] bSequence=intToBytes(mHSeq);
	        append(bSequence);
	        AppLogger.logDebug("ProtocolUtility","   setSequence :"+bSequence.length+" (bytes) ...END");

	        AppLogger.logDebug("ProtocolUtility","9. getTotal (4 bytes)        : "+mTotal);
	        byte[] bTotal=intToBytes(mTotal);
	        append(bTotal);
	        AppLogger.logDebug("ProtocolUtility","   setTotal :"+bTotal.length+" (bytes)    ...END");

            AppLogger.logDebug("ProtocolUtility","10.getMac (6 bytes)          : "+getMacString(mMacAddr));
	        append(mMacAddr);
	        AppLogger.logDebug("ProtocolUtility","   setMac :"+mMacAddr.length+" (bytes)      ...END");

            AppLogger.logDebug("ProtocolUtility","11. getNotification (1 bytes)     : "+mNotification);
            byte[] bNotification = shortToOneByte(mNotification);
            append(bNotification);
            AppLogger.logDebug("ProtocolUtility","   getNotification :"+bNotification.length+" (bytes)  ...END");

	        AppLogger.logDebug("ProtocolUtility","12. getNotification (2 bytes)      : "+mDummy2);
	        byte[] bDummy2= intToSevenBytes(mDummy2);
	        append(bDummy2);
	        AppLogger.logDebug("ProtocolUtility", "   setDummy2 :"+bDummy2.length+" (bytes)   ...END");

            AppLogger.logDebug("ProtocolUtility","13.getPayLoad (4056 byte)");
            append(mPayload);
            AppLogger.logDebug("ProtocolUtility","   setPayLoad :"+mPayload.length+" (bytes) ...END");
			return mBuffer;

    }

	// low byte first
	private static byte[] shortToBytes(short len)
	{
		byte[] res=new byte[2];
		res[0]= (byte) len;
		res[1]= (byte) (len>>8);

		return res;
	}
	
	// the value is widened to long for the upper bytes, since shift distances on an int wrap modulo 32
	private static byte[] intToSevenBytes(int len)
	{
		byte[] res=new byte[7];
		res[6]= (byte) (len&0xFF);
		res[5]= (byte) (len>>8&0xFF);
		res[4]= (byte) (len>>16&0xFF);
		res[3]= (byte) (len>>24&0xFF);
		res[2]= (byte) ((long)len>>32&0xFF);
		res[1]= (byte) ((long)len>>40&0xFF);
		res[0]= (byte) ((long)len>>48&0xFF);
		
		return res;
	}

    private static byte[] uuidStringToBytes(String value) {
        if (value == null) {
            throw new NullPointerException("uuid is null");
        } else {
            return uuidToByteArray(UUID.fromString(value));
        }
    }

    private static byte[] uuidToByteArray(UUID uuid) {
        long leastSignificantBits = uuid.getLeastSignificantBits();
        long mostSignificantBits = uuid.getMostSignificantBits();

        byte b[] = new byte[16];

        int j=8;
        for(int i=0;i<8;i++)
        {
         b[i] = (byte) ((mostSignificantBits>>>8*(7-i) ) & 0xFF);
         b[j] = (byte) ((leastSignificantBits>>>8*(7-i) ) & 0xFF);
         j++;
        }
        return b;
    }

    public static void parseInputData(byte[] header, byte[] payload)
    {
        AppLogger.logDebug("ProtocolUtility","  ");
        AppLogger.logDebug("ProtocolUtility","   parserInputData ");
        AppLogger.logDebug("ProtocolUtility","   sizeof tmpbuffer "+header.length);
        mProtocolCommand = header[18];
        AppLogger.logDebug("ProtocolUtility","   command is : "+mProtocolCommand);
        mProtocolResCode = header[19];
        AppLogger.logDebug("ProtocolUtility","   resCode is : "+mProtocolResCode);
        AppLogger.logDebug("ProtocolUtility","   resCode len is : "+mProtocolResCode);

        subPage = header[23];
        AppLogger.logDebug("ProtocolUtility","subPage is :"+subPage);

        mProtocolPayLoadlen=(short) readUnsignedShort(header, 20);
        AppLogger.logDebug("ProtocolUtility","   pay Load Len is : "+mProtocolPayLoadlen);


        if (mProtocolCommand == 0x02) {
        	/*CPU Frequency  byte 46-47*/
        	mCPUFrequency = readUnsignedShort(
                    header, 46);
            AppLogger.logDebug("ProtocolUtility","   CPU frequency is : "+mCPUFrequency);
            mCPUOcMode=header[48];
            AppLogger.logDebug("ProtocolUtility","   CPU OC Mode is : "+mCPUOcMode);
            
            mCPUUsage = header[49];
	        AppLogger.logDebug("ProtocolUtility","   CPU Usage is : "+mCPUUsage);

             /*GPU1 Frequency  byte 50-51*/
             mGPU1Frequency = readUnsignedShort(
            header, 50);
            AppLogger.logDebug("ProtocolUtility","   GPU1 frequency is : "+mGPU1Frequency);

            mGPU1OcMode=header[52];
            AppLogger.logDebug("ProtocolUtility","   GPU1 OC Mode is : "+mGPU1OcMode);
            mGPU1Usage=header[53];
            AppLogger.logDebug("ProtocolUtility","   GPU1 Usage is : "+mGPU1Usage);
            /*GPU2 Frequency  byte 54-55*/
            mGPU2Frequency = readUnsignedShort(
            header, 54);
            AppLogger.logDebug("ProtocolUtility","   GPU2 frequency is : "+mGPU2Frequency);
            mGPU2OcMode=header[56];
            AppLogger.logDebug("ProtocolUtility","   GPU2 OC Mode is : "+mGPU2OcMode);
            mGPU2Usage=header[57];
            AppLogger.logDebug("ProtocolUtility","   GPU2 Usage is : "+mGPU2Usage);
            /*GPU3 Frequency  byte 58-59*/
            mGPU3Frequency = readUnsignedShort(
            header, 58);
            AppLogger.logDebug("ProtocolUtility","   GPU3 frequency is : "+mGPU3Frequency);
            mGPU3OcMode=header[60];
            AppLogger.logDebug("ProtocolUtility","   GPU3 OC Mode is : "+mGPU3OcMode);
            mGPU3Usage=header[61];
            AppLogger.logDebug("ProtocolUtility","   GPU3 Usage is : "+mGPU3Usage);
            /*GPU4 Frequency  byte 62-63*/
            mGPU4Frequency = readUnsignedShort(
            header, 62);
            AppLogger.logDebug("ProtocolUtility","   GPU4 frequency is : "+mGPU4Frequency);
            
            mEthernetUpload= readUnsignedShort(
                    header, 64);
            AppLogger.logDebug("ProtocolUtility","   Ethernet Upload is : "+mEthernetUpload);
            /* Registers for 66 */
            mEthernetUploadUnit= header[66];
            AppLogger.logDebug("ProtocolUtility","    Ethernet Upload Unit is : "+mEthernetUploadUnit);
            mEthernetDownload= readUnsignedShort(
                    header, 67);
            AppLogger.logDebug("ProtocolUtility","   Ethernet Download is : "+mEthernetDownload);
            
            /* Registers for 69 */
            mEthernetDownloadUnit= header[69];
            AppLogger.logDebug("ProtocolUtility","    Ethernet Download Unit is : "+mEthernetDownloadUnit);
            
            mWiFiUpload= readUnsignedShort(
                    header, 70);
            AppLogger.logDebug("ProtocolUtility","   Wifi Upload is : "+mWiFiUpload);
            
            /* Registers for 72 */
            mWiFiUploadUnit= header[72];
            AppLogger.logDebug("ProtocolUtility","    Wifi Upload Unit is : "+mWiFiUploadUnit);
            
            mWiFiDownload= readUnsignedShort(
                    header, 73);
            AppLogger.logDebug("ProtocolUtility","   Wifi Download is : "+mWiFiDownload);
            
            /* Registers for 75 */
            mWiFiDownloadUnit= header[75];
            AppLogger.logDebug("ProtocolUtility","    Wifi Download Unit is : "+mWiFiDownloadUnit);
            
            /* Registers for 82 */
            mRAMUsage= header[82];
            AppLogger.logDebug("ProtocolUtility","   RAM Usage is : "+mRAMUsage);
            
            /* Registers for 83 to 84 */
            mCPUFanSpeed = readUnsignedShort(
                    header, 83);
            AppLogger.logDebug("ProtocolUtility","   CPU Fan Speed is : "+mCPUFanSpeed);
            
            /* Registers for 85 to 86 */
            mGPU1FanSpeed = readUnsignedShort(
                    header, 85);
            AppLogger.logDebug("ProtocolUtility","   GPU1 Fan Speed is : "+mGPU1FanSpeed);

            /* Registers for 87 to 88 */
            mGPU2FanSpeed = readUnsignedShort(
                    header, 87);
            AppLogger.logDebug("ProtocolUtility","   GPU2 Fan Speed is : "+mGPU2FanSpeed);

            /* Registers for 93 to 94 */
            mGPU3FanSpeed = readUnsignedShort(
                    header, 93);
            AppLogger.logDebug("ProtocolUtility","   GPU3 Fan Speed is : "+mGPU3FanSpeed);

            /* Registers for 95 to 96 */
            mGPU4FanSpeed = readUnsignedShort(
                    header, 95);
            AppLogger.logDebug("ProtocolUtility","   GPU4 Fan Speed is : "+mGPU4FanSpeed);
            
            mGPU4OcMode=header[97];
            AppLogger.logDebug("ProtocolUtility","   GPU4 OC Mode is : "+mGPU4OcMode);
            mGPU4Usage=header[98];
            AppLogger.logDebug("ProtocolUtility","   GPU4 Usage is : "+mGPU4Usage);
            
            mCPUTemperature=header[99];
            AppLogger.logDebug("ProtocolUtility","   CPU Temperature is : "+mCPUTemperature);
            
            mGPU1Temperature=header[100];
            AppLogger.logDebug("ProtocolUtility","   GPU1 Temperature is : "+mGPU1Temperature);
            
            mGPU2Temperature=header[101];
            AppLogger.logDebug("ProtocolUtility","   GPU2 Temperature is : "+mGPU2Temperature);
            
            mSystemTemperature=header[102];
            AppLogger.logDebug("ProtocolUtility","   System Temperature is : "+mSystemTemperature);
            
            mGPU3Temperature=header[103];
            AppLogger.logDebug("ProtocolUtility","   GPU3 Temperature is : "+mGPU3Temperature);
            
            mGPU4Temperature=header[104];
            AppLogger.logDebug("ProtocolUtility","   GPU4 Temperature is : "+mGPU4Temperature);
            
            mFanControlStatus=header[109];
            AppLogger.logDebug("ProtocolUtility","   Fan Control Status is : "+mFanControlStatus);
            
            
        }
       


        else if (mProtocolCommand == 0x03) {
    		if (subPage == 0)
    		{
                mMicrophoneMode= payload[46];
                AppLogger.logDebug("ProtocolUtility","   MicroPhone Mode is : "+mMicrophoneMode);
                mSpeakerMode= payload[47];
                AppLogger.logDebug("ProtocolUtility","   Speaker Mode is : "+mSpeakerMode);
                mKeyboardLightness= payload[48];
                AppLogger.logDebug("ProtocolUtility","   KeyBoard Lightness is : "+mKeyboardLightness);

                AppLogger.logDebug("ProtocolUtility","mProtocolPayLoadlen = " + mProtocolPayLoadlen);

                mTuningSplitTmp = readString(payload, 55);
                AppLogger.logDebug("ProtocolUtility","  sTuningSplitTmp.length(): " + mTuningSplitTmp.length());
                AppLogger.logDebug("ProtocolUtility","  sTuningSplitTmp: " + mTuningSplitTmp);

                if(mTuningSplitTmp.length() > 0) {

                    String[] sTuningSplit = null;
                    AppLogger.logDebug("ProtocolUtility","  sTuningSplitTmp: " + sTuningSplit);

                    // trailing empty fields are kept, so a reply with fewer than five fields
                    // leaves the rest empty
                    sTuningSplit = mTuningSplitTmp.split("\u0000", -1);
                    AppLogger.logDebug("ProtocolUtility","  sTuningSplitTmp[0].length : " + sTuningSplit[0].length());
                    AppLogger.logDebug("ProtocolUtility","  sTuningSplitTmp[0] : " + sTuningSplit[0]);
                    mTuningField0 = sTuningSplit[0];
                    mTuningField1 = sTuningSplit[1];
                    mTuningField2 = sTuningSplit[2];
                    mTuningField3 = sTuningSplit[3];
                    mTuningField4 = sTuningSplit[4];


                }

    		}
    		else if (subPage == 1)
    		{
                mSubPage1List = readStringList(payload, 47);
                
    		}
    		else if (subPage == 2)
    		{
                mSubPage2List = readStringList(payload, 47);
    		}
    		else if (subPage == 3)
    		{
                mSubPage3List = readStringList(payload, 47);
    		}
    		else if (subPage == 4)
    		{
                mSubPage4List = readStringList(payload, 47);
    		}
            else if (subPage == 5)
            {


                    AppLogger.logDebug("TTTT", "payload.length =" + payload.length);

                    mSubPage5List = readStringList(payload, 47);


            }

        }
       
        
        else if (mProtocolCommand == 0x01) {
            mPairResult = header[46];
            mMachineType = header[48];
            mGpuCount = header[50];
            mCpuFanCount = header[55];
            mGpuFanCount = header[56];
            mCpuOcSupport = header[58];
            mGpuOcSupport = header[59];
            mHotkeySupport = header[60];
            mLightingSupport = header[61];
            mKeyboardBacklightSupport = header[62];
            mTrueHarmonySupport = header[63];
            mSilentModeSupport = header[64];

        }
    }


	// colon-separated upper-case hex pairs, e.g. FA:59:71:F4:9A:7A
	public static String getMacString(byte[] mac) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mac.length; i++) {
            sb.append(i == 0 ? "" : ":").append(String.format("%02X", mac[i]));
        }
        return sb.toString();
    }

	// decodes consecutive little-endian 16-bit chars starting at bytePosition
	public static String readString(byte[] byArrayStr, int bytePosition) {

        int ori_len = byArrayStr.length - 1;
        String arS = "";
        for(int i=bytePosition; i<ori_len; i+=2) {
            char convertedChar =  (char) readUnsignedShort(byArrayStr, i);
            arS += Character.toString((convertedChar));

        }

        return arS;

    }


    // the list ends at a double NUL; entries are separated by single NULs
    public static String[] readStringList(byte[] strTuningSplit, int strPos) {
        return readString(strTuningSplit, strPos).split("\0\0")[0].split("\0");
    }


}
