/*
 * Holds named values for formula evaluation at two levels: static stores shared by every instance,
 * and per-instance maps for one space. Variable and function lookups try the instance map first
 * and then the static store, while equation results try the static store first. A miss gives
 * ResultFormat.NaN for values and null for functions and equations. Update methods add an entry
 * or, given an undefined or null value, remove it. getNextEquationNumber and
 * registerEquationNumber keep a non-decreasing counter of equation numbers.
 */
package com.ralmedor.blockcalculator;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;

import org.apache.commons.math3.complex.Complex;

public class MathSpace {
    public static Context globalContext;
    /**
     * Filled only by initConstants; until it has run, lookupConstant recognizes nothing but i and
     * j.
     */
    private static HashMap<String, Double> constants = new HashMap<>();
    private static HashMap<String, MathBlock.ResultFormat> storedVariables = new HashMap<>();
    private static HashMap<String, Bundle> storedEquationsStructure = new HashMap<>();
    private static HashMap<String, MathBlock.Result> storedEquationsResult = new HashMap<>();
    private static HashMap<String, Bundle> storedFunctions = new HashMap<>();
    static OnVariableUpdate mOnVariableUpdate;
    private HashMap<String, MathBlock.ResultFormat> variables = new HashMap<>();
    private HashMap<String, Bundle> equationsStructure = new HashMap<>();
    private HashMap<String, Bundle> functions = new HashMap<>();
    private HashMap<String, MathBlock.Result> equationsResult = new HashMap<>();
    /**
     * Highest equation number handed out or registered; it starts at 0.
     */
    private int givenEquations = 0;

    public static void initConstants() {
        constants.put("\u212f", Math.E);
        constants.put("\u03c0", Math.PI);
        constants.put("c_0", 299792458d);
        constants.put("q_0", 1.60217733e-19);
        constants.put("\u210e", 6.62607004e-34);
        constants.put("g_0", 9.80665d);
        constants.put("N_a", 6.0221367e23);
        constants.put("\u03b5_0", 8.854187817e-12);
        constants.put("\u03bc_0", 1.25663706212e-6);
        constants.put("G", 6.67408310e-11);
        constants.put("R", 8.314462175);
        constants.put("a_0", 5.291772109217e-11);
        constants.put("m_e", 9.109382914e-31);
        constants.put("k_B", 1.3806485279e-23);
    }

    /**
     * An undefined result deletes the name from the static store instead of storing it.
     */
    public static void updateStoredVariable(final String str, final MathBlock.ResultFormat res) {
        if (res.undefined()) {
            storedVariables.remove(str);
        } else {
            storedVariables.put(str, res);
        }
    }

    /**
     * A null structure removes both the structure and the result; otherwise both are replaced
     * together, so the two static maps keep the same keys.
     */
    public static void updateStoredEquation(final String str, final Bundle eq, MathBlock.Result res) {
        if (eq == null) {
            storedEquationsStructure.remove(str);
            storedEquationsResult.remove(str);
        } else {
            storedEquationsStructure.put(str, eq);
            storedEquationsResult.put(str, res);
        }
    }

    public static void updateStoredFunction(final String str, final Bundle fct) {
        if (fct == null) {
            storedFunctions.remove(str);
        } else {
            storedFunctions.put(str, fct);
        }
    }

    public static void clearStoredVariables() {
        storedVariables.clear();
    }

    public static void clearStoredFunctions() {
        storedFunctions.clear();
    }

    public void updateVariable(final String str, final MathBlock.ResultFormat res) {
        if (res.undefined()) {
            variables.remove(str);
        } else {
            variables.put(str, res);
        }
    }

    public void updateEquation(String str, Bundle eq) {
        if (eq == null) {
            equationsStructure.remove(str);
        } else {
            equationsStructure.put(str, eq);
        }
    }

    public void updateFunction(String str, Bundle fct) {
        if (fct == null) {
            functions.remove(str);
        } else {
            functions.put(str, fct);
        }
    }

    /**
     * Per-instance results, which lookupEquationResult consults only after the static ones.
     */
    public void updateReference(String reference_identifier, MathBlock.Result res) {
        if (res == null) {
            equationsResult.remove(reference_identifier);
        } else {
            equationsResult.put(reference_identifier, res);
        }
    }

    public MathBlock.ResultFormat lookupVariable(String name) {
        if (variables.containsKey(name)) {
            return variables.get(name);
        } else if (storedVariables.containsKey(name)) {
            return storedVariables.get(name);
        } else {
            return MathBlock.ResultFormat.NaN;
        }
    }

    /**
     * i and j always give the imaginary unit before the table is checked; other names missing from
     * constants give NaN.
     */
    public static MathBlock.ResultFormat lookupConstant(String name) {
        if (name.equals("i") || name.equals("j")) {
            return new MathBlock.ResultFormat(Complex.I);
        } else if (constants.containsKey(name)) {
            return new MathBlock.ResultFormat(constants.get(name).doubleValue());
        } else {
            return MathBlock.ResultFormat.NaN;
        }
    }

    public Bundle lookupFunc(String name) {
        if (functions.containsKey(name)) {
            return functions.get(name);
        } else if (storedFunctions.containsKey(name)) {
            return storedFunctions.get(name);
        } else {
            return null;
        }
    }

    public MathBlock.Result lookupEquationResult(String name) {
        if (storedEquationsResult.containsKey(name)) {
            // Returns a new Result built from the map entry. A name present in both maps resolves
            // to the static entry.
            return new MathBlock.Result(storedEquationsResult.get(name));
        } else if (equationsResult.containsKey(name)){
            return new MathBlock.Result(equationsResult.get(name));
        } else {
            return null;
        }
    }

    public Bundle lookupEquationStructure(String name) {
        // Only the instance map is searched; static equation structures are never consulted here.
        return equationsStructure.containsKey(name) ? equationsStructure.get(name) : null;
    }

    public int getNextEquationNumber() {
        // Pre-increment: starting from 0, the first call returns 1.
        return ++givenEquations;
    }

    public void registerEquationNumber(int ref) {
        // Raises the counter to ref, so registering 7 with the counter at 3 makes the next number
        // 8. A lower ref leaves the counter unchanged.
        if (ref > givenEquations) {
            givenEquations = ref;
        } else if (ref == givenEquations) {
            Log.i("debug : registerEquationNumber","possibly 2 equations with same ref");
        }
    }

    public interface OnVariableUpdate {
        void onVariableUpdated(final String[] newvar);
        void onFunctionUpdated(final String[] newfunc);
    }

    /**
     * Holds a single static listener; each call replaces the previous one.
     */
    public static void setListener(OnVariableUpdate ovu) {
        mOnVariableUpdate = ovu;
    }

    private class NamedValueRef {
        public String name;
        public double value;
    }

    private class NamedFuncRef {
        public String signature;
        public Bundle formulaStructure;
    }
}
