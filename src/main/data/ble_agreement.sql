-- The agreement database of this project (the device stand-in answers the same addresses).
-- Tables and columns as the LiteOrm entities of com.torverel.libbase.bean map them.
CREATE TABLE MBOperationModel (name TEXT, slaveAddress INTEGER, addBegin INTEGER, dateType TEXT,
    addLength INTEGER, value INTEGER, minValue TEXT, maxValue TEXT, baseValue REAL, accuracy INTEGER,
    unit TEXT, enCode TEXT, isSelect INTEGER, isReadOnly INTEGER, readCmd INTEGER, writeCmd INTEGER);
CREATE TABLE MBUnitOperationModel (name TEXT, slaveAddress INTEGER, addBegin INTEGER, dateType TEXT,
    addLength INTEGER, value INTEGER, minValue TEXT, maxValue TEXT, baseValue REAL, accuracy INTEGER,
    unit TEXT, enCode TEXT, isSelect INTEGER, isReadOnly INTEGER, readCmd INTEGER, writeCmd INTEGER);
CREATE TABLE MBOperationOptionModel (name TEXT, addBegin INTEGER, value INTEGER, desc TEXT);
CREATE TABLE MBLogItemModel (address INTEGER, filename TEXT, isOneKey INTEGER, signbit INTEGER,
    suffix TEXT, name TEXT, description TEXT);
CREATE TABLE MBFaultModel (value INTEGER, hexId TEXT, name TEXT, solution TEXT, type INTEGER);
CREATE TABLE MBEventModel (value INTEGER, hexId TEXT, name TEXT);

-- Register addresses (1-based): shared 1001-1499 holding, 1501-1999 input; PV 2001-2999 holding,
-- 3001-3999 input; storage 4001-4999 holding, 5001-5999 input; unit protocol 6001-6999.
-- Columns: name, slaveAddress, addBegin, dateType, addLength, value, minValue, maxValue,
-- baseValue, accuracy, unit, enCode, isSelect, isReadOnly, readCmd, writeCmd
