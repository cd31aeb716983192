/*
 * Builds formulas straight on the block model, with no view, by calling MathBlock.createBlock and
 * alterBlock with class names and option strings as the operation buttons send them, then computes
 * them in one shared MathSpace. createBlock gives the first block, newBlockHierarchy wraps it in a
 * TopLevel row, and each alterBlock returns the id of the block the next call writes into. Results
 * are checked by value and by error list, and one test reads the digits chain back from
 * formulaStructure.
 */
package com.ralmedor.blockcalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Formulas built with createBlock/alterBlock as the operation buttons build them. */
@RunWith(RobolectricTestRunner.class)
public class MathEngineTest {
    /**
     * The binary name with $, the form the operation classes take in these calls.
     */
    private static final String VALUE = "com.ralmedor.blockcalculator.MathBlock$Value";
    private final MathSpace env = new MathSpace();

    /** a op b: a typed digit by digit, op appended, b written into the new blank. */
    private MathBlock.Result compute(String a, String op, String opOptions, String b) throws Exception {
        // Only the first character starts the block; each later one is added by its own
        // alterBlock, also prefixed with a.
        MathBlock first = MathBlock.createBlock(VALUE, "a" + a.charAt(0), env, null);
        MathBlock.TopLevel row = MathBlock.TopLevel.newBlockHierarchy(MathBlock.Designation.Kind.Equation, first, env);
        for (int i = 1; i < a.length(); i++) MathBlock.alterBlock(first.blockID, VALUE, "a" + a.charAt(i), 5, env);
        // Appending op to the first number returns the id of the empty second operand.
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
        // 7 / 0 still yields a value, positive infinity, beside the DIVIDE_BY_0 error.
        assertEquals(Double.POSITIVE_INFINITY, r.value.getReal(), 0);
    }

    /** The first value typed, as a digit key starts it. */
    private MathBlock.TopLevel row(String digits) throws Exception {
        MathBlock first = MathBlock.createBlock(VALUE, "a" + digits, env, null);
        return MathBlock.TopLevel.newBlockHierarchy(MathBlock.Designation.Kind.Equation, first, env);
    }

    @Test
    public void twoTimesNinetyDegreesIsPi() throws Exception {
        MathBlock.TopLevel row = row("2");
        int blank = MathBlock.alterBlock(row.formula.blockID, "com.ralmedor.blockcalculator.MathBlock$MultDiv", "*", 0, env);
        int ninety = MathBlock.alterBlock(blank, VALUE, "a90", 5, env);
        // With ° on 90 the product computes to π, 180 degrees in radians.
        MathBlock.alterBlock(ninety, VALUE, "°", 4, env);
        assertEquals(Math.PI, row.compute(MathBlock.UnitsOptions.defaultOptions()).value.getReal(), 1e-12);
    }

    /** √(1−5) is 2i, and that result taken out as blocks is 2i again. */
    @Test
    public void squareRootOfANegativeIsImaginary() throws Exception {
        MathBlock.TopLevel row = row("1");
        int blank = MathBlock.alterBlock(row.formula.blockID, "com.ralmedor.blockcalculator.MathBlock$AddSub", "-", 0, env);
        MathBlock.alterBlock(blank, VALUE, "a5", 5, env);
        // Root is applied to the whole 1 − 5, so it takes √−4 = 2i.
        MathBlock.alterBlock(row.formula.blockID, "com.ralmedor.blockcalculator.MathBlock$Root", "wnv2", 3, env);
        MathBlock.Result r = row.compute(MathBlock.UnitsOptions.defaultOptions());
        assertEquals(2.0, r.value.getImaginary(), 1e-12);

        // row.result holds the computed answer; extracted as a block it computes to 0 + 2i again.
        MathBlock copy = MathBlock.extractBlock(row.result.blockID, env, true);
        MathBlock.Result c = copy.compute(MathBlock.UnitsOptions.defaultOptions());
        assertEquals(0.0, c.value.getReal(), 1e-12);
        assertEquals(2.0, c.value.getImaginary(), 1e-12);
    }

    /** The base of log₂8 deleted leaves a blank base, so the log no longer computes. */
    @Test
    public void deletedLogBaseLeavesABlank() throws Exception {
        MathBlock.TopLevel row = row("8");
        // Logbx wraps 8 with an empty base at indices[0]; writing 2 there makes log₂8 = 3.
        MathBlock.alterBlock(row.formula.blockID, "com.ralmedor.blockcalculator.MathBlock$Logbx", "wp0", 3, env);
        MathBlock.Function f = (MathBlock.Function) row.formula;
        MathBlock.alterBlock(f.indices.get(0).blockID, VALUE, "a2", 5, env);
        assertEquals(3.0, row.compute(MathBlock.UnitsOptions.defaultOptions()).value.getReal(), 1e-12);

        // Deleting the base leaves a Blank in its slot rather than dropping the slot, and the row
        // then reports errors.
        MathBlock.deleteBlock(f.indices.get(0).blockID);
        assertEquals(MathBlock.Blank.class, f.indices.get(0).getClass());
        assertTrue(row.compute(MathBlock.UnitsOptions.defaultOptions()).errors.size() > 0);
    }

    /** A typed number replaced whole takes a decimal point again. */
    @Test
    public void replacedNumberTakesADot() throws Exception {
        MathBlock.TopLevel row = row("1");
        // Trace: 1, ., 5 make 1.5; a7r makes 7, the whole number replaced; then . and 2 give 7.2,
        // the dot taken again.
        MathBlock.alterBlock(row.formula.blockID, VALUE, "a.", 5, env);
        MathBlock.alterBlock(row.formula.blockID, VALUE, "a5", 5, env);
        MathBlock.alterBlock(row.formula.blockID, VALUE, "a7r", 5, env);
        MathBlock.alterBlock(row.formula.blockID, VALUE, "a.", 5, env);
        MathBlock.alterBlock(row.formula.blockID, VALUE, "a2", 5, env);
        assertEquals("7.2", row.formula.formulaStructure().getString("digits-chain"));
    }

    @Test
    public void carryPastTheFirstDigitAddsOne() {
        // 99.96 to one decimal rounds up to 100.0; the carry goes past the first digit and adds
        // one, giving 100.
        assertEquals("100", ConversionUtility.valToDigitsChain(99.96, 1));
    }
}
