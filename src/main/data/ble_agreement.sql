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
