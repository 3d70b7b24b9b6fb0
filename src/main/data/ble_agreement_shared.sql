-- Operations that every device family answers.
INSERT INTO MBOperationModel VALUES ('SN序列号', 1, 1001, 'UTF8', 10, 0, '', '', 1, 0, '', '', 0, 0, 3, 16);
INSERT INTO MBOperationModel VALUES ('整机属性/蓝牙通讯密钥', 1, 1501, 'HEX', 8, 0, '', '', 1, 0, '', '', 0, 1, 4, 16);
INSERT INTO MBOperationModel VALUES ('整机属性/机器型号', 1, 1511, 'UTF8', 8, 0, '', '', 1, 0, '', '', 0, 1, 4, 16);
