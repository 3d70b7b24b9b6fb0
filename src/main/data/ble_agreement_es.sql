-- Operations of the storage inverter.
INSERT INTO MBOperationModel VALUES ('储能/设备状态', 1, 5001, 'U16', 1, 0, '', '', 1, 0, '', '', 1, 1, 4, 16);
