-- Operations that every device family answers.
INSERT INTO MBOperationModel VALUES ('SN序列号', 1, 1001, 'UTF8', 10, 0, '', '', 1, 0, '', '', 0, 0, 3, 16);
INSERT INTO MBOperationModel VALUES ('整机属性/蓝牙通讯密钥', 1, 1501, 'HEX', 8, 0, '', '', 1, 0, '', '', 0, 1, 4, 16);
INSERT INTO MBOperationModel VALUES ('整机属性/机器型号', 1, 1511, 'UTF8', 8, 0, '', '', 1, 0, '', '', 0, 1, 4, 16);
-- libbase screens: the phone's time zone (ParamListActivity, hours then minutes), the BLE login
-- password (ForgotPasswordActivity), the data format and file select that a log or record
-- download writes before YModem (功能选择 takes the LogUpload address), and the firmware versions
-- that RomUpdateActivity compares with a firmware file.
INSERT INTO MBOperationModel VALUES ('时区设置/时', 1, 1011, 'S16', 2, 0, '', '', 1, 0, '', '', 0, 0, 3, 16);
INSERT INTO MBOperationModel VALUES ('蓝牙APP登录密码', 1, 1013, 'UTF8', 10, 0, '', '', 1, 0, '', '', 0, 0, 3, 16);
INSERT INTO MBOperationModel VALUES ('数据格式', 1, 1023, 'U16', 1, 0, '', '', 1, 0, '', '', 0, 0, 3, 16);
INSERT INTO MBOperationModel VALUES ('功能选择', 1, 1024, 'U16', 1, 0, '', '', 1, 0, '', '', 0, 0, 3, 16);
INSERT INTO MBOperationModel VALUES ('LCD固件版本1', 1, 1521, 'UTF8', 15, 0, '', '', 1, 0, '', '', 0, 1, 4, 16);
INSERT INTO MBOperationModel VALUES ('MDSP固件版本2', 1, 1536, 'UTF8', 15, 0, '', '', 1, 0, '', '', 0, 1, 4, 16);
INSERT INTO MBOperationModel VALUES ('SDSP固件版本3', 1, 1551, 'UTF8', 15, 0, '', '', 1, 0, '', '', 0, 1, 4, 16);
INSERT INTO MBOperationModel VALUES ('PVD固件版本4', 1, 1566, 'UTF8', 15, 0, '', '', 1, 0, '', '', 0, 1, 4, 16);
INSERT INTO MBOperationModel VALUES ('CPLD固件版本5', 1, 1581, 'UTF8', 15, 0, '', '', 1, 0, '', '', 0, 1, 4, 16);
