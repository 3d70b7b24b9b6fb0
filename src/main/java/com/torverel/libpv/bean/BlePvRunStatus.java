/*
 * Holds one snapshot of PV run state through plain getters and setters with no checks. It has a
 * flag for whether PV is working and four flags for which power flows between inverter, grid and
 * load are active. It also has a flag for whether an ammeter is present, and three power readings
 * kept as strings.
 */
package com.torverel.libpv.bean;

public class BlePvRunStatus {

    /**
     * The accessors drop the "is" prefix: setPvWork and isPvWork read and write this field.
     */
    private boolean isPvWork;
    private boolean inverter2Grid;
    private boolean inverter2Load;
    private boolean grid2Load;
    private boolean load2Grid;

    /**
     * Its setter, setHasAmmeter, sits at the end of the class, after the power fields.
     */
    private boolean isHasAmmeter;

    public boolean isPvWork() {
        return isPvWork;
    }

    public void setPvWork(boolean pvWork) {
        isPvWork = pvWork;
    }

    public boolean isInverter2Grid() {
        return inverter2Grid;
    }

    public void setInverter2Grid(boolean inverter2Grid) {
        this.inverter2Grid = inverter2Grid;
    }

    public boolean isInverter2Load() {
        return inverter2Load;
    }

    public void setInverter2Load(boolean inverter2Load) {
        this.inverter2Load = inverter2Load;
    }

    public boolean isGrid2Load() {
        return grid2Load;
    }

    public void setGrid2Load(boolean grid2Load) {
        this.grid2Load = grid2Load;
    }

    public boolean isLoad2Grid() {
        return load2Grid;
    }

    public void setLoad2Grid(boolean load2Grid) {
        this.load2Grid = load2Grid;
    }

    public boolean isHasAmmeter() {
        return isHasAmmeter;
    }

    /**
     * Readings are kept as text, so any units or formatting come from whoever sets them. Each one
     * stays null until it is set.
     */
    private String mDcPower;
    private String mLoadPower;
    private String mGridPower;

    public String getDcPower() {
        return mDcPower;
    }

    public void setDcPower(String dcPower) {
        mDcPower = dcPower;
    }

    public String getLoadPower() {
        return mLoadPower;
    }

    public void setLoadPower(String loadPower) {
        mLoadPower = loadPower;
    }

    public String getGridPower() {
        return mGridPower;
    }

    public void setGridPower(String gridPower) {
        mGridPower = gridPower;
    }

    public void setHasAmmeter(boolean hasAmmeter) {
        isHasAmmeter = hasAmmeter;
    }
}
