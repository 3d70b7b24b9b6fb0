/*
 * Builds Modbus request frames: a slave id, a function code (3 or 4 to read, 0x10 to write
 * multiple registers), a two-byte register address and count, and for writes a byte count and
 * payload, with the CRC appended by ModbusCRC. Configured addresses are one-based, so every
 * builder except buildFrame sends the address minus 1. Frame fields come from Register, Item, the
 * caller, or an Operation or UnitOperation record looked up by name in BaseApp's ORM database. The
 * lookups return the first matching row or null, apart from findFault and findEvent, which build a
 * placeholder when nothing matches. BLE support and device-name checks are also here.
 */
package com.torverel.libbase.utils;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.litesuits.orm.db.assit.QueryBuilder;
import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.bean.Event;
import com.torverel.libbase.bean.Fault;
import com.torverel.libbase.bean.LogUpload;
import com.torverel.libbase.bean.ModbusCRC;
import com.torverel.libbase.bean.Operation;
import com.torverel.libbase.bean.SelectOption;
import com.torverel.libbase.bean.UnitOperation;
import com.torverel.libbase.bean.config.ReadType;
import com.torverel.libbase.bean.config.Register;
import com.torverel.libbase.bean.developer.AddressType;
import com.torverel.libbase.bean.developer.Item;
import com.torverel.resourcelib.R;

import java.util.ArrayList;
import java.util.List;

public class ModbusUtils {

	/**
	 * Returns false when there is no BluetoothManager or adapter, or when the package manager
	 * lacks the BLE feature.
	 */
	public static boolean isBluetoothLeSupported(Context context) {

		BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

		if (null == bluetoothManager || null == bluetoothManager.getAdapter()) {

			return false;
		} else {

			if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

				return false;
			}
		}

		return true;
	}

	/**
	 * Compares name prefixes case-insensitively. A null device or a null name gives false.
	 */
	public static boolean isSupportedDevice(BluetoothDevice device) {

		if (null != device && null != device.getName()
				&& (device.getName().toUpperCase().startsWith("SG") || device.getName().toUpperCase().startsWith("EXAMPLEPOWER") || device.getName().toUpperCase().startsWith("SN"))) {

			return true;
		}

		return false;
	}

	/**
	 * Builds a write-multiple-registers frame (code 16) to the fixed start address 20044, sent
	 * without the minus-one shift. After the byte count come an extra eight bytes: regNum (2), an
	 * offset (4) and the data length (2), followed by the payload.
	 */
	public static byte[]buildFrame(byte[] data, int regNum, int baseRegNum){
		
		byte[] msgId = ByteUtils.longToBytes(1, 1);
		
		byte[] codeId =  ByteUtils.longToBytes(16,1);

		byte[] startAddress =ByteUtils.longToBytes(20044,2);
		
		// The +4 counts the eight extra header bytes as four registers, and odd data lengths round
		// down. For 100 data bytes this gives 54 registers and a byte count of 108, which must fit
		// the single byte it is written into.
		int registerNum = data.length / 2 + 4;
		
		byte[] registerNumber = ByteUtils.longToBytes(registerNum, 2);
		
		int byteNum = data.length + 8;
		
		byte[] byteNumber = ByteUtils.longToBytes(byteNum, 1);
		
		byte[] rNum = ByteUtils.longToBytes(regNum, 2);
		
		// Offset of this piece in bytes. For example, regNum 3 with baseRegNum 64 gives (3-1)*64*2
		// = 256.
		int rNumber = (regNum - 1) * baseRegNum * 2;
		
    	byte[] rNumberBytes = ByteUtils.longToBytes(rNumber, 4);
    	
		byte[] length = ByteUtils.longToBytes(data.length, 2);
		
		byte[] dataArray = ByteUtils.concatAll(msgId, codeId, startAddress, registerNumber, byteNumber, rNum, rNumberBytes, length, data);
		
		ModbusCRC modbusCRC = new ModbusCRC(dataArray);

		return modbusCRC.getSourceWithCRC();
	}
	
	/**
	 * 读实时数据帧
	 * @param register
	 * @return
	 */
	public static byte[] buildRegisterReadFrame(Register register) {

		// A READ register uses function 4 and any other type uses function 3.
		int rwType = register.getReadType() == ReadType.READ ? 4 : 3;
		
		byte[] frameData = ByteUtils.concatAll(
				
				ByteUtils.longToBytes((long) 1, 1),     	//设备号
				
				ByteUtils.longToBytes((long) rwType, 1),	//读操作码
				
				ByteUtils.longToBytes((long) (register.getAddress() - 1), 2),	
				
				ByteUtils.longToBytes((long) register.getLength(), 2));    //操作的长度
		
		ModbusCRC modbusCRC = new ModbusCRC(frameData);
		
		// getSourceWithCRC is called once for the log and again for the return value. The log
		// shows the frame as spaced hex.
		Log.e("readData", "send = " + ByteUtils.bytesToSpacedHex(modbusCRC.getSourceWithCRC()));
				
		return modbusCRC.getSourceWithCRC();
	}
	
	/**
	 * 写实时数据帧
	 * @param register
	 * @param data
	 * @return
	 */
	public static byte[] buildRegisterWriteFrame(Register register, byte[] data) {

		// The byte count is data.length in a single byte, and the register count comes from the
		// Register config. Nothing checks that data holds 2 × getLength() bytes, so callers must
		// supply that.
		byte[] frameData = ByteUtils.concatAll(
				
				ByteUtils.longToBytes((long) 1, 1),    		//设备号 
				
				ByteUtils.longToBytes((long) 0x10, 1),		//写操作码 
				
				ByteUtils.longToBytes((long) (register.getAddress() - 1), 2),
				
				ByteUtils.longToBytes((long) register.getLength(), 2),    //操作的长度
				
				ByteUtils.longToBytes((long) data.length, 1),				
				
				data);   	//操作的数据
		
		ModbusCRC modbusCRC = new ModbusCRC(frameData);
		
		Log.e("writeData", "send = " + ByteUtils.bytesToSpacedHex(modbusCRC.getSourceWithCRC()));
		
		return modbusCRC.getSourceWithCRC();
	}
	
	/**
	 * Same layout as buildRegisterWriteFrame, but the one-based address and the register count are
	 * passed in directly.
	 */
	public static byte[] buildWriteFrame(int address, int len, byte[] data) {

		byte[] frameData = ByteUtils.concatAll(
				
				ByteUtils.longToBytes((long) 1, 1),    		//设备号 
				
				ByteUtils.longToBytes((long) 0x10, 1),		//写操作码 
				
				ByteUtils.longToBytes((long) (address - 1), 2),
				
				ByteUtils.longToBytes((long) len, 2),    //操作的长度
				
				ByteUtils.longToBytes((long) data.length, 1),				
				
				data);   	//操作的数据
		
		ModbusCRC modbusCRC = new ModbusCRC(frameData);
		
		Log.e("writeData", "send = " + ByteUtils.bytesToSpacedHex(modbusCRC.getSourceWithCRC()));
		
		return modbusCRC.getSourceWithCRC();
	}
	
	/**
	 * 读按照开发符协议定义的数据帧
	 * @param item
	 * @return
	 */
	public static byte[] buildItemReadFrame(Item item) {

		int rwType = item.getAddressType() == AddressType.READ ? 4 : 3;
		
		int len;
		
		// U32 and S32 values span two 16-bit registers, and every other data type reads or writes
		// one.
		switch (item.getDataType()) {
		case U32:
		case S32:
			
			len = 2;
			
			break;

		default:
			
			len = 1;
			
			break;
		}
		
		byte[] frameData = ByteUtils.concatAll(
				
				ByteUtils.longToBytes((long) 1, 1),     	//设备号
				
				ByteUtils.longToBytes((long) rwType, 1),	//读操作码
				
				ByteUtils.longToBytes((long) (item.getAddress() - 1), 2),	
				
				ByteUtils.longToBytes((long) len, 2));    //操作的长度
		
		ModbusCRC modbusCRC = new ModbusCRC(frameData);
		
		Log.e("readData", "send = " + ByteUtils.bytesToSpacedHex(modbusCRC.getSourceWithCRC()));
				
		return modbusCRC.getSourceWithCRC();
	}
	
	/**
	 * 写按照开发符协议定义的数据帧
	 * @param item
	 * @param data
	 * @return
	 */
	public static byte[] buildItemWriteFrame(Item item, byte[] data) {

		int len;
		
		switch (item.getDataType()) {
		case U32:
		case S32:
			
			len = 2;
			
			break;

		default:
			
			len = 1;
			
			break;
		}
		
		byte[] frameData = ByteUtils.concatAll(
				
				ByteUtils.longToBytes((long) 1, 1),    		//设备号 
				
				ByteUtils.longToBytes((long) 0x10, 1),		//写操作码 
				
				ByteUtils.longToBytes((long) (item.getAddress() - 1), 2),
				
				ByteUtils.longToBytes((long) len, 2),    //操作的长度
				
				ByteUtils.longToBytes((long) data.length, 1),				
				
				data);   	//操作的数据
		
		ModbusCRC modbusCRC = new ModbusCRC(frameData);
		
		Log.e("writeData", "send = " + ByteUtils.bytesToSpacedHex(modbusCRC.getSourceWithCRC()));
		
		return modbusCRC.getSourceWithCRC();
	}
	
	/**
	 * 根据操作name构建读数据帧
	 * @param name
	 * @return
	 */
	public static byte[] buildOperationReadFrame(Context context, String name) {
		
		// The slave id, read function code, start address and register count all come from the
		// named Operation row. The result is null if no row has that name.
		Operation operation = findOperation(context, name);
		
		if (operation != null) {
			
			byte[] frameData = ByteUtils.concatAll(
					
					ByteUtils.longToBytes(operation.getSlaveAddress(), 1),     	//设备号
					
					ByteUtils.longToBytes(operation.getReadCmd(), 1),	//读操作码
					
					ByteUtils.longToBytes(operation.getAddBegin() - 1, 2),	
					
					ByteUtils.longToBytes(operation.getAddLength(), 2));    //操作的长度
			
			ModbusCRC modbusCRC = new ModbusCRC(frameData);
			
			Log.e("readData", "send = " + ByteUtils.bytesToSpacedHex(modbusCRC.getSourceWithCRC()));
					
			return modbusCRC.getSourceWithCRC();
		}
		
		return null;
	}
	
	/**
	 * 根据操作name构建读数据帧
	 * @param name
	 * @return
	 */
	public static byte[] buildUnitOperationReadFrame(Context context, String name) {
		
		// Same as buildOperationReadFrame but reads the UnitOperation table.
		UnitOperation operation = findUnitOperation(context, name);
		
		if (operation != null) {
			
			byte[] frameData = ByteUtils.concatAll(
					
					ByteUtils.longToBytes(operation.getSlaveAddress(), 1),     	//设备号
					
					ByteUtils.longToBytes(operation.getReadCmd(), 1),	//读操作码
					
					ByteUtils.longToBytes(operation.getAddBegin() - 1, 2),	
					
					ByteUtils.longToBytes(operation.getAddLength(), 2));    //操作的长度
			
			ModbusCRC modbusCRC = new ModbusCRC(frameData);
			
			Log.e("readData", "send = " + ByteUtils.bytesToSpacedHex(modbusCRC.getSourceWithCRC()));
					
			return modbusCRC.getSourceWithCRC();
		}
		
		return null;
	}
	
	/**
	 * Uses the Operation's slave, function code and start address, but takes the register count
	 * from len instead of the record.
	 */
	public static byte[] buildOperationReadFrameWithLength(Context context, String name, int len) {
		
		Operation operation = findOperation(context, name);
		
		if (operation != null) {
			
			byte[] frameData = ByteUtils.concatAll(
					
					ByteUtils.longToBytes(operation.getSlaveAddress(), 1),     	//设备号
					
					ByteUtils.longToBytes(operation.getReadCmd(), 1),	//读操作码
					
					ByteUtils.longToBytes(operation.getAddBegin() - 1, 2),	
					
					ByteUtils.longToBytes(len, 2));    //操作的长度
			
			ModbusCRC modbusCRC = new ModbusCRC(frameData);
			
			Log.e("readData", "send = " + ByteUtils.bytesToSpacedHex(modbusCRC.getSourceWithCRC()));
					
			return modbusCRC.getSourceWithCRC();
		}
		
		return null;
	}
	
	/**
	 * UnitOperation counterpart of buildOperationReadFrameWithLength, with the register count
	 * supplied by the caller.
	 */
	public static byte[] buildUnitOperationReadFrameWithLength(Context context, String name, int len) {
		
		UnitOperation operation = findUnitOperation(context, name);
		
		if (operation != null) {
			
			byte[] frameData = ByteUtils.concatAll(
					
					ByteUtils.longToBytes(operation.getSlaveAddress(), 1),     	//设备号
					
					ByteUtils.longToBytes(operation.getReadCmd(), 1),	//读操作码
					
					ByteUtils.longToBytes(operation.getAddBegin() - 1, 2),	
					
					ByteUtils.longToBytes(len, 2));    //操作的长度
			
			ModbusCRC modbusCRC = new ModbusCRC(frameData);
			
			Log.e("readData", "send = " + ByteUtils.bytesToSpacedHex(modbusCRC.getSourceWithCRC()));
					
			return modbusCRC.getSourceWithCRC();
		}
		
		return null;
	}
	
	/**
	 * 根据操作name构建写数据帧
	 * @param name
	 * @param data
	 * @return
	 */
	public static byte[] buildOperationWriteFrame(Context context, String name, byte[] data, int len) {
		
		Operation operation = findOperation(context, name);
		
		// Returns null both when the name is unknown and when the Operation is marked read-only.
		if (operation != null && !operation.isReadOnly()) {
			
			byte[] frameData = ByteUtils.concatAll(
					
					ByteUtils.longToBytes(operation.getSlaveAddress(), 1),    		//设备号 
					
					ByteUtils.longToBytes(operation.getWriteCmd(), 1),		//写操作码 
					
					ByteUtils.longToBytes(operation.getAddBegin() - 1, 2),
					
					ByteUtils.longToBytes(len, 2),    //操作的长度 
					
					ByteUtils.longToBytes(data.length, 1),				
					
					data);   	//操作的数据
			
			ModbusCRC modbusCRC = new ModbusCRC(frameData);
			
			Log.e("writeData", "send=" + ByteUtils.bytesToSpacedHex(modbusCRC.getSourceWithCRC()));
			
			return modbusCRC.getSourceWithCRC();
		}
		
		return null;
	}
	
	public static Operation findOperation(Context context, String name) {
		
		// The context argument is unused. The query matches the name column exactly and keeps only
		// the first row when there are duplicates.
		List<Operation> list = BaseApp.getInstance().getDbOrm().query(new QueryBuilder(Operation.class).whereEquals("name", name));
		
		if (list != null && list.size() > 0) {
			
			return list.get(0);
		}
		else {
			
			return null;
		}
	}
	
	public static UnitOperation findUnitOperation(Context context, String name) {
		
		List<UnitOperation> list = BaseApp.getInstance().getDbOrm().query(new QueryBuilder(UnitOperation.class).whereEquals("name", name));
		
		if (list != null && list.size() > 0) {
			
			return list.get(0);
		}
		else {
			
			return null;
		}
	}
	
	/**
	 * Options are linked to an Operation through its addBegin, not its name. The result is null
	 * when the operation is missing and may be an empty list otherwise.
	 */
	public static List<SelectOption> findSelectOptions(Context context, String name) {
		
		List<SelectOption> options = null;
		
		BaseApp application = BaseApp.getInstance();
		
		Operation operation = findOperation(context, name); 
		
		if (operation != null) {
			
			options = application.getDbOrm().query(
					new QueryBuilder(SelectOption.class).whereEquals("addBegin", operation.getAddBegin()));
			
			if (options != null) {
				
				Log.e("getSelectOptionByName", "options.size()=" + options.size());
			}
		}
		
		return options;
	}
	
	public static SelectOption findSelectOption(Context context, String name, int value) {
		
		BaseApp application = BaseApp.getInstance();
		
		Operation operation = findOperation(context, name);
		
		if (operation != null) {
			
			// Narrows by both addBegin and the option's numeric value, then returns the first
			// match.
			List<SelectOption> options = application.getDbOrm().query(new QueryBuilder(SelectOption.class)
					.whereEquals("addBegin", operation.getAddBegin())
					.whereAppendAnd()
					.whereEquals("value", value));
			
			if (options != null && options.size() > 0) {
				
				Log.e("getSelectOptionByName", "options.size()=" + options.size());
				
				return options.get(0);
			}
		}
		
		return null;
	}
	
	public static SelectOption findSelectOptionByDesc(Context context, String name, String desc) {
		
		BaseApp application = BaseApp.getInstance();

		Operation operation = findOperation(context, name); 
		
		if (operation != null) {
			
			// Same lookup as findSelectOption but keyed on the description text.
			List<SelectOption> options = application.getDbOrm().query(new QueryBuilder(SelectOption.class)
					.whereEquals("addBegin", operation.getAddBegin())
					.whereAppendAnd()
					.whereEquals("desc", desc));

            if (options != null && options.size() > 0) {

                return options.get(0);
            }
		}
		
		return null;
	}
	
	/**
	 * 根据日志位置获取日志记录对象
	 * @param bitPos
	 * @return
	 */
	public static LogUpload findLogUpload(int bitPos) {
		
		// Matches bitPos against the address column.
		List<LogUpload> list = BaseApp.getInstance().getDbOrm().query(new QueryBuilder(LogUpload.class).whereEquals("address", bitPos));
		
		if (list != null && list.size() > 0) {
			
			return list.get(0);
		}
		else {
			
			return null;
		}
	}
	
	/**
	 * 根据日志描述获取日志记录对象
	 * @param description
	 * @return
	 */
	public static List<LogUpload> findLogUploadsByDescription(String description) {
		
		List<LogUpload> list = BaseApp.getInstance().getDbOrm().query(new QueryBuilder(LogUpload.class).whereEquals("description", description));
		
		// An empty result is turned into null, so callers never receive an empty list here.
		if (list != null && list.size() > 0) {

            return list;
        }
		
		return null;
	}
	
	/**
	 * 根据signbit 过滤日志记录对象
	 * @param signbit
	 * @return
	 */
	public static List<LogUpload> filterLogUploadsBySignbit(long signbit) {
		
		List<LogUpload> list = BaseApp.getInstance().getDbOrm().query(new QueryBuilder(LogUpload.class));
		
		List<LogUpload> uploadList = new ArrayList<LogUpload>();
		
		for (LogUpload logUpload : list) {
            // Keeps a log entry only if every bit of its signbit is set in the given mask. With
            // mask 0b0110, an entry 0b0100 is kept and 0b1000 is dropped, and an entry whose
            // signbit is 0 is always kept.
            if ( (signbit & logUpload.getSignbit()) == logUpload.getSignbit() ) {

                uploadList.add(logUpload);
            }
        }
		
		return uploadList;
	}
	
	public static Fault findFault(int value) {

		BaseApp application = BaseApp.getInstance();
		
		Fault fault = null;
		
		List<Fault> list = application.getDbOrm().query(new QueryBuilder(Fault.class).whereEquals("value", value));

        // Never returns null. For an unknown code such as 26, the placeholder has name "26", hex
        // id "1a" and a localized solution string.
        if (list != null && list.size() > 0) {

            fault = list.get(0);
        } else {

            fault = new Fault();

            fault.setName("" + value);

            fault.setHexId(Integer.toHexString(value));

            fault.setSolution(BaseApp.getApplication().getString(R.string.I18N_COMMON_CONTACT_TORVEREL));

            fault.setValue(value);
        }
		
		return fault;
	}
	
	public static Event findEvent(int value) {
		
		Event event = null;

        List<Event> list = BaseApp.getInstance().getDbOrm().query(new QueryBuilder(Event.class).whereEquals("value", value));

        // Never returns null. An unknown value yields a placeholder whose name and hex id are both
        // the decimal text of the value.
        if (list != null && list.size() > 0) {

            event = list.get(0);
        } else {

            event = new Event();

            event.setHexId("" + value);

            event.setName("" + value);

            event.setValue(value);
        }
		
		return event;
	}
	
	/**
	 * 字节转bit位串（低位在前）
	 * @param b
	 * @return
	 */
	public static byte[] toBitArray(byte b) {
	       
		// Index 0 holds the lowest bit. 0x05 gives [1,0,1,0,0,0,0,0], and 0x80 still sets index 7,
		// because only the low bit of each shifted value is read.
		byte array[] = new byte[8];
	   
		for (int i = 0; i <= 7; i++) {
			
			array[i] = (byte)(b & 1);
			
			b = (byte) (b >> 1);
	    }
	    
		return array;
	}
}
