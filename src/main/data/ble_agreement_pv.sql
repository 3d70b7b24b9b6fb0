-- Operations of the PV inverter.
INSERT INTO MBOperationModel VALUES ('设备工作状态', 1, 3001, 'U16', 1, 0, '', '', 1, 0, '', '', 1, 1, 4, 16);
-- PV: the main screen, its records, the More menu and its screens
INSERT INTO MBOperationModel VALUES ('年', 1, 2001, 'U16', 1, 0, '', '', 1, 0, '', '', 0, 0, 3, 16);
INSERT INTO MBOperationModel VALUES ('时', 1, 2004, 'U16', 1, 0, '', '', 1, 0, '', '', 0, 0, 3, 16);
INSERT INTO MBOperationModel VALUES ('开/关机', 1, 2011, 'U16', 1, 0, '', '', 1, 0, '', '', 1, 0, 3, 16);
INSERT INTO MBOperationModel VALUES ('意大利自检使能', 1, 2021, 'U16', 1, 0, '', '', 1, 0, '', '', 0, 0, 3, 16);
INSERT INTO MBOperationModel VALUES ('总发电量补偿', 1, 2031, 'U32', 2, 0, '0', '100000', 0.1, 1, 'kWh', '', 0, 0, 3, 16);
INSERT INTO MBOperationModel VALUES ('历史记录存储周期', 1, 2033, 'U16', 1, 0, '', '', 1, 0, '', '', 1, 0, 3, 16);
INSERT INTO MBOperationModel VALUES ('启动展会模式', 1, 2034, 'U16', 1, 0, '', '', 1, 0, '', '', 0, 0, 3, 16);
INSERT INTO MBOperationModel VALUES ('本地/远程控制', 1, 2035, 'U16', 1, 0, '', '', 1, 0, '', '', 1, 0, 3, 16);
INSERT INTO MBOperationModel VALUES ('DI紧急停机功能', 1, 2036, 'U16', 1, 0, '', '', 1, 0, '', '', 0, 0, 3, 16);
INSERT INTO MBOperationModel VALUES ('恢复出厂值', 1, 2041, 'U16', 1, 0, '', '', 1, 0, '', '', 0, 0, 3, 16);
INSERT INTO MBOperationModel VALUES ('恢复初始三屏', 1, 2042, 'U16', 1, 0, '', '', 1, 0, '', '', 0, 0, 3, 16);
INSERT INTO MBOperationModel VALUES ('液晶重启使能', 1, 2043, 'U16', 1, 0, '', '', 1, 0, '', '', 0, 0, 3, 16);
INSERT INTO MBOperationModel VALUES ('AFD自检使能', 1, 2044, 'U16', 1, 0, '', '', 1, 0, '', '', 0, 0, 3, 16);
-- the home block: 36 input registers from 日发电量, whose last one is 设备工作状态 (3001)
INSERT INTO MBOperationModel VALUES ('日发电量', 1, 2966, 'U16', 1, 0, '', '', 0.1, 1, 'kWh', '', 0, 1, 4, 16);
INSERT INTO MBOperationModel VALUES ('总发电量', 1, 2967, 'U32', 2, 0, '', '', 0.1, 1, 'kWh', '', 0, 1, 4, 16);
INSERT INTO MBOperationModel VALUES ('总有功功率', 1, 2994, 'U32', 2, 0, '', '', 0.1, 1, 'kW', '', 0, 1, 4, 16);
INSERT INTO MBOperationModel VALUES ('新总发电量', 1, 3011, 'U32', 2, 0, '', '', 0.1, 1, 'kWh', '', 0, 1, 4, 16);
INSERT INTO MBOperationModel VALUES ('PID状态', 1, 3021, 'U16', 1, 0, '', '', 1, 0, '', '', 1, 1, 4, 16);
INSERT INTO MBOperationModel VALUES ('PID告警码', 1, 3022, 'U16', 1, 0, '', '', 1, 0, '', '', 0, 1, 4, 16);
INSERT INTO MBOperationModel VALUES ('是否支持意大利自检', 1, 3031, 'U16', 1, 0, '', '', 1, 0, '', '', 0, 1, 4, 16);
INSERT INTO MBOperationModel VALUES ('总的自检结果', 1, 3041, 'U16', 1, 0, '', '', 1, 0, '', '', 0, 1, 4, 16);
INSERT INTO MBOperationModel VALUES ('自检进度', 1, 3042, 'U16', 1, 0, '', '', 0.1, 1, '%', '', 0, 1, 4, 16);
INSERT INTO MBOperationModel VALUES ('AFD自检结果', 1, 3051, 'U16', 1, 0, '', '', 1, 0, '', '', 0, 1, 4, 16);
-- the day curve: 90 samples, % of the rated power, one each 12 minutes from 05:12
INSERT INTO MBOperationModel VALUES ('复用地址', 1, 3101, 'U16', 90, 0, '', '', 1, 0, '%', '', 0, 1, 4, 16);
INSERT INTO MBUnitOperationModel VALUES ('故障原因个数', 1, 6001, 'U16', 1, 0, '', '', 1, 0, '', '', 0, 1, 4, 16);
INSERT INTO MBUnitOperationModel VALUES ('故障原因', 1, 6002, 'U16', 2, 0, '', '', 1, 0, '', '', 0, 1, 4, 16);
INSERT INTO MBOperationOptionModel VALUES ('I18N_COMMON_PV_STATUS_RUN', 3001, 0, '');
INSERT INTO MBOperationOptionModel VALUES ('I18N_COMMON_PV_STATUS_INITIAL_STANDBY', 3001, 4369, '');
INSERT INTO MBOperationOptionModel VALUES ('I18N_COMMON_PV_STATUS_ALARM_RUN', 3001, 21760, '');
INSERT INTO MBOperationOptionModel VALUES ('I18N_COMMON_PV_STATUS_FAULT', 3001, 37120, '');
INSERT INTO MBOperationOptionModel VALUES ('I18N_COMMON_PID_NORMAL', 3021, 0, '');
INSERT INTO MBOperationOptionModel VALUES ('I18N_COMMON_PID_ABNORMAL', 3021, 8, '');
INSERT INTO MBOperationOptionModel VALUES ('I18N_COMMON_POWER_ON', 2011, 170, '1');
INSERT INTO MBOperationOptionModel VALUES ('I18N_COMMON_SHUTDOWN', 2011, 85, '0');
INSERT INTO MBOperationOptionModel VALUES ('I18N_COMMON_STORAGE_ONE_YEAR', 2033, 1, '');
INSERT INTO MBOperationOptionModel VALUES ('I18N_COMMON_STORAGE_TWO_YEARS', 2033, 2, '');
INSERT INTO MBOperationOptionModel VALUES ('I18N_COMMON_LOCAL_CONTROL', 2035, 0, '');
INSERT INTO MBOperationOptionModel VALUES ('I18N_COMMON_REMOTE_CONTROL', 2035, 1, '');
-- the day curve and the yield of the days of a month, the months of a year, the years (a status bit
-- that the log status never sets keeps them out of the log lists)
INSERT INTO MBLogItemModel VALUES (96, 'day_yield.dat', 0, 1073741824, '', 'I18N_COMMON_POWER_CURVE', '');
INSERT INTO MBLogItemModel VALUES (112, 'month_yield.dat', 0, 1073741824, '', 'I18N_COMMON_YIELD', '');
INSERT INTO MBLogItemModel VALUES (128, 'year_yield.dat', 0, 1073741824, '', 'I18N_COMMON_YIELD', '');
INSERT INTO MBLogItemModel VALUES (144, 'years_yield.dat', 0, 1073741824, '', 'I18N_COMMON_YIELD', '');
INSERT INTO MBFaultModel VALUES (2, '0002', 'I18N_COMMON_GRID_OVERVOLTAGE', 'I18N_COMMON_GRID_OVERVOLTAGE_SOLUTION', 0);
INSERT INTO MBFaultModel VALUES (432, '01B0', 'I18N_COMMON_PID_RESISTANCE_ABNORMAL', 'I18N_COMMON_PID_ABNORMAL_SOLUTION', 1);
INSERT INTO MBFaultModel VALUES (433, '01B1', 'I18N_COMMON_PID_FUNCTION_ABNORMAL', 'I18N_COMMON_PID_ABNORMAL_SOLUTION', 1);
INSERT INTO MBFaultModel VALUES (434, '01B2', 'I18N_COMMON_PID_OVERVOLTAGE', 'I18N_COMMON_PID_ABNORMAL_SOLUTION', 1);
INSERT INTO MBEventModel VALUES (1, '0001', 'I18N_COMMON_EVENT_STARTED');
INSERT INTO MBEventModel VALUES (2, '0002', 'I18N_COMMON_EVENT_STOPPED');
