-- Operations of the PV inverter.
INSERT INTO MBOperationModel VALUES ('设备工作状态', 1, 3001, 'U16', 1, 0, '', '', 1, 0, '', '', 1, 1, 4, 16);
