-- Operations that every device family answers.
INSERT INTO MBOperationModel VALUES ('SN序列号', 1, 1001, 'UTF8', 10, 0, '', '', 1, 0, '', '', 0, 0, 3, 16);
INSERT INTO MBOperationModel VALUES ('整机属性/蓝牙通讯密钥', 1, 1501, 'HEX', 8, 0, '', '', 1, 0, '', '', 0, 1, 4, 16);
INSERT INTO MBOperationModel VALUES ('整机属性/机器型号', 1, 1511, 'UTF8', 8, 0, '', '', 1, 0, '', '', 0, 1, 4, 16);

-- What the PV and the storage screens share (holding 1401-1499, input 1901-1999).
-- 功能选择 follows 数据格式, so that a two-register write of 数据格式 sets both.
INSERT INTO MBOperationModel VALUES ('数据格式', 1, 1401, 'U16', 1, 0, '', '', 1, 0, '', '', 0, 0, 3, 16);
INSERT INTO MBOperationModel VALUES ('功能选择', 1, 1402, 'U16', 1, 0, '', '', 1, 0, '', '', 0, 0, 3, 16);
INSERT INTO MBOperationModel VALUES ('录波数据导出', 1, 1403, 'U16', 1, 0, '', '', 1, 0, '', '', 0, 0, 3, 16);
INSERT INTO MBOperationModel VALUES ('修改确认', 1, 1404, 'U16', 1, 0, '', '', 1, 0, '', '', 0, 0, 3, 16);
INSERT INTO MBOperationModel VALUES ('通讯地址', 1, 1411, 'U16', 1, 0, '1', '247', 1, 0, '', '', 0, 0, 3, 16);
INSERT INTO MBOperationModel VALUES ('目标端口', 1, 1412, 'U16', 1, 0, '', '', 1, 0, '', '', 0, 0, 3, 16);
INSERT INTO MBOperationModel VALUES ('波特率', 1, 1413, 'U16', 1, 0, '', '', 1, 0, '', '', 1, 0, 3, 16);
INSERT INTO MBOperationModel VALUES ('校验', 1, 1414, 'U16', 1, 0, '', '', 1, 0, '', '', 1, 0, 3, 16);
INSERT INTO MBOperationModel VALUES ('停止位', 1, 1415, 'U16', 1, 0, '', '', 1, 0, '', '', 1, 0, 3, 16);
INSERT INTO MBOperationModel VALUES ('查询日志状态', 1, 1901, 'U32', 2, 0, '', '', 1, 0, '', '', 0, 1, 4, 16);
INSERT INTO MBOperationModel VALUES ('录波数据总条数', 1, 1903, 'U16', 1, 0, '', '', 1, 0, '', '', 0, 1, 4, 16);
INSERT INTO MBOperationModel VALUES ('录波数据读取进度', 1, 1904, 'U16', 1, 0, '', '', 1, 0, '%', '', 0, 1, 4, 16);
INSERT INTO MBOperationModel VALUES ('ARM软件版本', 1, 1911, 'UTF8', 10, 0, '', '', 1, 0, '', '', 0, 1, 4, 16);
INSERT INTO MBOperationModel VALUES ('DSP软件版本', 1, 1921, 'UTF8', 10, 0, '', '', 1, 0, '', '', 0, 1, 4, 16);
INSERT INTO MBOperationModel VALUES ('LCD固件版本1', 1, 1931, 'UTF8', 10, 0, '', '', 1, 0, '', '', 0, 1, 4, 16);
INSERT INTO MBOperationModel VALUES ('MDSP固件版本2', 1, 1941, 'UTF8', 10, 0, '', '', 1, 0, '', '', 0, 1, 4, 16);
-- the latest fault: year, month, day, hour, minute, second, then the fault code
INSERT INTO MBOperationModel VALUES ('故障/告警时间：年', 1, 1951, 'U16', 7, 0, '', '', 1, 0, '', '', 0, 1, 4, 16);
-- the names that only the PV screens and libbase use
INSERT INTO MBOperationModel VALUES ('设置机器型号', 1, 1141, 'UTF8', 8, 0, '', '', 1, 0, '', '', 0, 0, 3, 16);
INSERT INTO MBOperationModel VALUES ('额定输出功率', 1, 1561, 'U16', 1, 0, '', '', 0.1, 1, 'kW', '', 0, 1, 4, 16);
INSERT INTO MBOperationModel VALUES ('PVD固件版本4', 1, 1611, 'UTF8', 10, 0, '', '', 1, 0, '', '', 0, 1, 4, 16);
INSERT INTO MBOperationOptionModel VALUES ('9600', 1413, 0, '');
INSERT INTO MBOperationOptionModel VALUES ('19200', 1413, 1, '');
INSERT INTO MBOperationOptionModel VALUES ('I18N_COMMON_NONE', 1414, 0, '');
INSERT INTO MBOperationOptionModel VALUES ('I18N_COMMON_ODD', 1414, 1, '');
INSERT INTO MBOperationOptionModel VALUES ('I18N_COMMON_EVEN', 1414, 2, '');
INSERT INTO MBOperationOptionModel VALUES ('1', 1415, 1, '');
INSERT INTO MBOperationOptionModel VALUES ('2', 1415, 2, '');
-- the files the device sends: (address, filename, isOneKey, signbit, suffix, name, description).
-- The records and the fault recording (description 故障录波) carry a status bit that the log status
-- never sets, so that the log lists leave them out.
INSERT INTO MBLogItemModel VALUES (16, 'fault_record.dat', 0, 1073741824, '', 'I18N_COMMON_FAULT_RECORD', '');
INSERT INTO MBLogItemModel VALUES (32, 'event_record.dat', 0, 1073741824, '', 'I18N_COMMON_EVENT_RECORD', '');
INSERT INTO MBLogItemModel VALUES (101, 'system.log', 1, 1, '', 'I18N_COMMON_SYSTEM_LOG', 'system.log');
INSERT INTO MBLogItemModel VALUES (102, 'operation.log', 1, 2, '', 'I18N_COMMON_OPERATION_LOG', 'operation.log');
INSERT INTO MBLogItemModel VALUES (104, 'fault_wave.log', 0, 1073741824, '', 'I18N_COMMON_FAULT_RECORD_LOG', '故障录波');

-- libbase screens: the phone's time zone (ParamListActivity, hours then minutes), the BLE login
-- password (ForgotPasswordActivity), and the firmware version of the third part that
-- RomUpdateActivity compares with a firmware file (the other parts' are above; CPLD's is a storage one).
INSERT INTO MBOperationModel VALUES ('时区设置/时', 1, 1011, 'S16', 2, 0, '', '', 1, 0, '', '', 0, 0, 3, 16);
INSERT INTO MBOperationModel VALUES ('蓝牙APP登录密码', 1, 1013, 'UTF8', 10, 0, '', '', 1, 0, '', '', 0, 0, 3, 16);
INSERT INTO MBOperationModel VALUES ('SDSP固件版本3', 1, 1551, 'UTF8', 10, 0, '', '', 1, 0, '', '', 0, 1, 4, 16);
