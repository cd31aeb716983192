package com.ralmedor.blockcalculator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Formulas built with createBlock/alterBlock as the operation buttons build them. */
@RunWith(RobolectricTestRunner.class)
public class MathEngineTest {
    private static final String VALUE = "com.ralmedor.blockcalculator.MathBlock$Value";
    private final MathSpace env = new MathSpace();

    /** a op b: a typed digit by digit, op appended, b written into the new blank. */
    private MathBlock.Result compute(String a, String op, String opOptions, String b) throws Exception {
        MathBlock first = MathBlock.createBlock(VALUE, "a" + a.charAt(0), env, null);
        MathBlock.TopLevel row = MathBlock.TopLevel.newBlockHierarchy(MathBlock.Designation.Kind.Equation, first, env);
        for (int i = 1; i < a.length(); i++) MathBlock.alterBlock(first.blockID, VALUE, "a" + a.charAt(i), 5, env);
        int blank = MathBlock.alterBlock(first.blockID, op, opOptions, 0, env);
        MathBlock.alterBlock(blank, VALUE, "a" + b, 5, env);
        return row.compute(MathBlock.UnitsOptions.defaultOptions());
    }

    @Test
    public void twelvePlusThreeIsFifteen() throws Exception {
        MathBlock.Result r = compute("12", "com.ralmedor.blockcalculator.MathBlock$AddSub", "+", "3");
        assertEquals(0, r.errors.size());
        assertEquals(15.0, r.value.getReal(), 1e-12);
    }

    @Test
    public void divisionByZeroIsReported() throws Exception {
        MathBlock.Result r = compute("7", "com.ralmedor.blockcalculator.MathBlock$MultDiv", "/", "0");
        assertEquals(MathBlock.Error.DIVIDE_BY_0, r.errors.valueAt(0));
        assertEquals(Double.POSITIVE_INFINITY, r.value.getReal(), 0);
    }
}
