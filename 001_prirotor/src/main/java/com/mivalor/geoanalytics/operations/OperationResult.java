/*
 * Carries an operation's output: the main data sets, optional extra data sets, and script snippets
 * with a mode saying how they apply. Every constructor starts the mode at NONE, and each addScript
 * call overwrites it.
 */
package com.mivalor.geoanalytics.operations;

import com.mivalor.geoanalytics.datasource.DataSet;

import java.util.ArrayList;
import java.util.List;

public final class OperationResult {
    public enum ScriptMode {
        NONE, PREPEND, REPLACE;
    }
    public final List<DataSet> dataSets;
    public List<DataSet> extraDataSets = new ArrayList();
    public List<String> scripts = new ArrayList();
    public ScriptMode scriptMode;


    public OperationResult(List<DataSet> dataSets) {
        this.scriptMode = ScriptMode.NONE;
        this.dataSets = dataSets;
    }

    public OperationResult(DataSet dataSet) {
        this.scriptMode = ScriptMode.NONE;
        this.dataSets = new ArrayList();
        this.addDataSet(dataSet);
    }

    public OperationResult() {
        this.scriptMode = ScriptMode.NONE;
        this.dataSets = new ArrayList();
    }

    public final void addDataSet(DataSet dataSet) {
        this.dataSets.add(dataSet);
    }

    /**
     * The last call's mode applies to the whole list, and REPLACE discards every earlier script
     * before adding. For example, REPLACE then PREPEND leaves two scripts under PREPEND.
     */
    public final void addScript(String script, ScriptMode scriptMode) {
        this.scriptMode = scriptMode;
        if (this.scriptMode == ScriptMode.REPLACE) {
            this.scripts.clear();
        }

        this.scripts.add(script);
    }
}
