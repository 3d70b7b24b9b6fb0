-- Operations of the storage inverter.
INSERT INTO MBOperationModel VALUES ('储能/设备状态', 1, 5001, 'U16', 1, 0, '', '', 1, 0, '', '', 1, 1, 4, 16);
-- holding: date and time (year, month, day, hour, minute, second), commands and selections
INSERT INTO MBOperationModel VALUES ('储能/年', 1, 4001, 'U16', 6, 0, '', '', 1, 0, '', '', 0, 0, 3, 16);
INSERT INTO MBOperationModel VALUES ('储能/时', 1, 4004, 'U16', 3, 0, '', '', 1, 0, '', '', 0, 0, 3, 16);
INSERT INTO MBOperationModel VALUES ('储能/开机/关机/热备', 1, 4011, 'U16', 1, 0, '', '', 1, 0, '', '', 1, 0, 3, 16);
INSERT INTO MBOperationModel VALUES ('储能/远程/本地', 1, 4012, 'U16', 1, 0, '', '', 1, 0, '', '', 1, 0, 3, 16);
INSERT INTO MBOperationModel VALUES ('储能/BMS强制命令', 1, 4013, 'U16', 1, 0, '', '', 1, 0, '', '', 1, 0, 3, 16);
INSERT INTO MBOperationModel VALUES ('储能/逆变运行模式', 1, 4014, 'U16', 1, 0, '', '', 1, 0, '', '', 1, 0, 3, 16);
INSERT INTO MBOperationModel VALUES ('储能/恢复出厂设置', 1, 4015, 'U16', 1, 0, '', '', 1, 0, '', '', 0, 0, 3, 16);
INSERT INTO MBOperationModel VALUES ('储能/初始化三屏', 1, 4016, 'U16', 1, 0, '', '', 1, 0, '', '', 0, 0, 3, 16);
-- input: the home block (25 registers from 5011), rated power, the day's curves (60 registers each)
INSERT INTO MBOperationModel VALUES ('储能/有功功率', 1, 5011, 'S32', 2, 0, '', '', 0.1, 1, 'kW', '', 0, 1, 4, 16);
INSERT INTO MBOperationModel VALUES ('储能/今日充电', 1, 5026, 'U32', 2, 0, '', '', 0.1, 1, 'kWh', '', 0, 1, 4, 16);
INSERT INTO MBOperationModel VALUES ('储能/今日放电', 1, 5028, 'U32', 2, 0, '', '', 0.1, 1, 'kWh', '', 0, 1, 4, 16);
INSERT INTO MBOperationModel VALUES ('储能/设备工作状态', 1, 5034, 'U32', 2, 0, '', '', 1, 0, '', '', 1, 1, 4, 16);
INSERT INTO MBOperationModel VALUES ('储能/额定输出功率', 1, 5040, 'U16', 1, 0, '', '', 0.1, 1, 'kW', '', 0, 1, 4, 16);
INSERT INTO MBOperationModel VALUES ('储能/充电功率曲线1', 1, 5101, 'U16', 60, 0, '', '', 1, 0, '%', '', 0, 1, 4, 16);
INSERT INTO MBOperationModel VALUES ('储能/充电功率曲线2', 1, 5161, 'U16', 60, 0, '', '', 1, 0, '%', '', 0, 1, 4, 16);
INSERT INTO MBOperationModel VALUES ('储能/放电功率曲线1', 1, 5221, 'U16', 60, 0, '', '', 1, 0, '%', '', 0, 1, 4, 16);
INSERT INTO MBOperationModel VALUES ('储能/放电功率曲线2', 1, 5281, 'U16', 60, 0, '', '', 1, 0, '%', '', 0, 1, 4, 16);
INSERT INTO MBOperationModel VALUES ('CPLD固件版本5', 1, 5401, 'UTF8', 10, 0, '', '', 1, 0, '', '', 0, 1, 4, 16);

-- Options: (name = string-resource name, addBegin of the operation, value, desc)
INSERT INTO MBOperationOptionModel VALUES ('I18N_COMMON_SHUTDOWN', 4011, 0, '0');
INSERT INTO MBOperationOptionModel VALUES ('I18N_COMMON_POWER_ON', 4011, 1, '1');
INSERT INTO MBOperationOptionModel VALUES ('I18N_COMMON_HOT_STANDBY', 4011, 2, '2');
INSERT INTO MBOperationOptionModel VALUES ('I18N_COMMON_LOCAL', 4012, 0, '');
INSERT INTO MBOperationOptionModel VALUES ('I18N_COMMON_REMOTE', 4012, 1, '');
INSERT INTO MBOperationOptionModel VALUES ('I18N_COMMON_NO_COMMAND', 4013, 0, '');
INSERT INTO MBOperationOptionModel VALUES ('I18N_COMMON_FORCE_CHARGE', 4013, 1, '');
INSERT INTO MBOperationOptionModel VALUES ('I18N_COMMON_FORCE_DISCHARGE', 4013, 2, '');
INSERT INTO MBOperationOptionModel VALUES ('I18N_COMMON_SELF_CONSUMPTION', 4014, 0, '');
INSERT INTO MBOperationOptionModel VALUES ('I18N_COMMON_BACKUP_MODE', 4014, 1, '');
INSERT INTO MBOperationOptionModel VALUES ('I18N_COMMON_RUNNING', 5034, 0, '');
INSERT INTO MBOperationOptionModel VALUES ('I18N_COMMON_STANDBY', 5034, 1, '');
INSERT INTO MBOperationOptionModel VALUES ('I18N_COMMON_ALARM_RUNNING', 5034, 402, '');

-- Log items: (address, filename, isOneKey, signbit, suffix, name, description). The charge and
-- discharge records (day 209/210, month 211/212, year 213/214, all years 215/216) and the fault
-- recording carry a status bit that the log status never sets, so that the log lists leave them out.
INSERT INTO MBLogItemModel VALUES (209, 'charge_day.dat', 0, 1073741824, '', 'I18N_COMMON_CHARGING', '');
INSERT INTO MBLogItemModel VALUES (210, 'discharge_day.dat', 0, 1073741824, '', 'I18N_COMMON_DISCHARGING', '');
INSERT INTO MBLogItemModel VALUES (211, 'charge_month.dat', 0, 1073741824, '', 'I18N_COMMON_CHARGING', '');
INSERT INTO MBLogItemModel VALUES (212, 'discharge_month.dat', 0, 1073741824, '', 'I18N_COMMON_DISCHARGING', '');
INSERT INTO MBLogItemModel VALUES (213, 'charge_year.dat', 0, 1073741824, '', 'I18N_COMMON_CHARGING', '');
INSERT INTO MBLogItemModel VALUES (214, 'discharge_year.dat', 0, 1073741824, '', 'I18N_COMMON_DISCHARGING', '');
INSERT INTO MBLogItemModel VALUES (215, 'charge_years.dat', 0, 1073741824, '', 'I18N_COMMON_CHARGING', '');
INSERT INTO MBLogItemModel VALUES (216, 'discharge_years.dat', 0, 1073741824, '', 'I18N_COMMON_DISCHARGING', '');
INSERT INTO MBLogItemModel VALUES (103, 'bms.log', 0, 4, '', 'I18N_COMMON_BMS_LOG', 'bms.log');

-- Faults (value, hexId, name, solution, type: above 0 general, else critical) and events
INSERT INTO MBFaultModel VALUES (4001, '0FA1', 'I18N_COMMON_BATTERY_OVERVOLTAGE', 'I18N_COMMON_BATTERY_OVERVOLTAGE_SOLUTION', 1);
INSERT INTO MBFaultModel VALUES (4002, '0FA2', 'I18N_COMMON_GRID_LOSS', 'I18N_COMMON_GRID_LOSS_SOLUTION', 0);
INSERT INTO MBEventModel VALUES (4101, '1005', 'I18N_COMMON_EVENT_DEVICE_STARTED');
INSERT INTO MBEventModel VALUES (4102, '1006', 'I18N_COMMON_EVENT_DEVICE_STOPPED');
