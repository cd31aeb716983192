/*
 * Models a formula editor's content as a tree of blocks, where each block is registered under an
 * integer ID in a static weak-value map and refers to its parent by ID rather than by reference.
 * Static entry points such as createBlock, alterBlock, dropBlock, extractBlock, backspaceOnBlock
 * and deleteBlock look blocks up by ID and change the tree through each block's alterWithOptions
 * and replaceChildBlock. They return the ID to highlight next, or the sentinels DESTRUCTID and
 * DESTRUCTANDRECOVERID when a block or its parent must go. Each block saves itself as a nested
 * Bundle (keys "type", "blockID", "subs", "sub0"…), and createRecursive rebuilds the tree from it
 * while asking the constructor to reuse the saved IDs. compute evaluates bottom-up into Result
 * objects that carry a complex value, a unit code and errors keyed by block ID, and the negative
 * flag is applied last by applyGeneralComputeModifiers.
 */
package com.ralmedor.blockcalculator;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.special.Gamma;
import org.apache.commons.math3.util.FastMath;

/*
 * Representation of mathematical objects within the edit panel
 */
public abstract class MathBlock {
    /**
     * Field initializers run before the constructor body, so every block first takes the running
     * counter as its ID; the constructor may then swap it for an ID imposed by createRecursive.
     */
    protected int blockID = numInstancesCreated;
    /**
     * Parent link held as an ID, resolved through the instances registry; TOPLEVELID (-1) marks a
     * root.
     */
    protected int parentBlockID;
    /**
     * Environment that resolves variable, equation and function names during compute; it is set by
     * setEnvironment or directly by the factories below.
     */
    protected MathSpace mEnvironment;
    /**
     * When true, compute negates the block's final value in applyGeneralComputeModifiers, so
     * numeric children store magnitudes and the sign lives here.
     */
    protected boolean negative;
    /**
     * Forced-parentheses flag: toggled by alterBlock DEFINE "()" and checked so an enclosing
     * MultDiv or AddSub of the same class does not absorb this block.
     */
    protected boolean lockParentheses;


    /**
     * ID assignment: an imposed ID that is free is taken, and the counter is raised to it so the
     * next automatic ID lies beyond it. Example: counter 5 and imposed 12 give blockID 12 and
     * counter 13; imposed 3 with counter 5 gives blockID 3 and counter 6.
     */
    public MathBlock() {
        // Negative values mean no ID is imposed, and the block keeps the counter value set by the
        // field initializer.
        if(setNextBlockCreatedToID>=0){
            // An imposed ID already held by a live block is refused, for instance when a copy is
            // rebuilt from a Bundle whose original is still registered; the block then keeps the
            // counter value and the request stays pending.
            if (!instances.containsKey(setNextBlockCreatedToID)){
                blockID = setNextBlockCreatedToID;
                if(setNextBlockCreatedToID>numInstancesCreated) numInstancesCreated=setNextBlockCreatedToID;
                // Cleared once consumed, so only the single block built right after
                // createRecursive sets it receives the saved ID.
                setNextBlockCreatedToID=-10;
            }
            else Log.i("debug : MathBlock constructor", "ID "+setNextBlockCreatedToID+" already in use. (new block type = "+this.getClass().getSimpleName()+")");

        }
        // Counter moves on for every block, imposed or not, keeping automatic IDs increasing.
        numInstancesCreated++;
        // Registers the block so IDs stored in parentBlockID and passed by the UI can be resolved
        // back to the object.
        instances.putStrong(blockID, this);
        lockParentheses = false;
        negative = false;
        // Every block is born a root; the parent that adopts it overwrites this link.
        parentBlockID = TOPLEVELID;
    }

    /**
     * Fully qualified name of this class, used as the prefix of the nested class paths given to
     * Class.forName.
     */
    public static final String baseworkingclass = "com.ralmedor.blockcalculator.MathBlock";
    /**
     * Prefixed with "class " to match Class.toString(), so the classname constants below can serve
     * as switch labels on newClass.toString() and getClass().toString().
     */
    public static final String baseclassname = "class "+baseworkingclass;

    /**
     * Parent ID of a root block and the value nextBlock returns when navigation leaves the tree.
     */
    public final static int TOPLEVELID = -1;
    /**
     * Shares -1 with TOPLEVELID; returned when there is nothing to highlight.
     */
    public final static int NOSELECTIONID = -1;
    /**
     * Returned by alterWithOptions when the block itself should be removed, as Value does when
     * backspacing an empty digit chain.
     */
    public final static int DESTRUCTID = -2;
    /**
     * Returned by an AddSub, MultDiv or ExOp2Sub parent when a removal leaves it with a single
     * meaningful child; deleteBlock then puts that child in the parent's place.
     */
    public final static int DESTRUCTANDRECOVERID = -3;


    /**
     * Starts at 0, so the very first block created requests ID 0, which equals the counter anyway.
     */
    private static int setNextBlockCreatedToID = 0; // id imposed on the next block created (negative : none)
    /**
     * Highlight ID returned by the options applied in createBlock, kept for the caller to read
     * afterwards.
     */
    public static int savedNextHighlightID = -1;
    /**
     * ID of the block created by createBlock, pairing it with savedNextHighlightID.
     */
    public static int savedNextHighlightForBlock = -1;

    private static int numInstancesCreated = 0; // id given to the next block created when none is imposed
    private static WeakValueHashMap<Integer, MathBlock> instances = new WeakValueHashMap<Integer, MathBlock>(); // store a reference to all created instances of mathblocks (they are removed through dereference)

    /**
     * Left-hand label of a top-level line; kind tells callers which concrete designation they hold
     * without an instanceof test.
     */
    public abstract static class Designation extends MathBlock{
        public enum Kind{
            Equation, Variable, Function
        }
        protected Designation.Kind kind;
        public Kind getKind() {
            return kind;
        }
        /**
         * Name the line is known by: the equation, variable or function name.
         */
        public abstract String getDesignation();
    }

    /**
     * Label defining a user function: funcName plus the parameter names, which are the distinct
     * variables found in the line's formula.
     */
    public static class FunctionDesignation extends MathBlock.Designation {
        public static final String workingclass = baseworkingclass+"$FunctionDesignation";
        public static final String classname = baseclassname+"$FunctionDesignation";
        public FunctionDesignation(){kind=Kind.Function;}
        public static final String defaultName="func";

        /**
         * Starts as "func" so a new function label never prints empty.
         */
        private String funcName=defaultName;
        /**
         * Parameter names in first-seen order of a depth-first walk; refreshed by updateParameters
         * whenever the owning TopLevel saves itself.
         */
        private List<String>parameters=new ArrayList<>();

        @Override
        public void fill(Bundle formulaStructure) throws Exception{
            super.fill(formulaStructure);
            funcName = formulaStructure.getString("func_name");
            int par = formulaStructure.getInt("parameters");
            for(int i=0;i<par;i++){
                if(formulaStructure.containsKey("param"+String.valueOf(i)))parameters.add(formulaStructure.getString("param"+String.valueOf(i)));
            }
        }
        @Override
        public int alterWithOptions(String blockOptions, MathBlock target_block, MathBlock insert_block){
            // Editing the name uses the same character-edit grammar as variable names.
            funcName = VariableDesignation.processOptions(funcName, blockOptions);
            return blockID;
        }
        @Override
        public Result compute(UnitsOptions uo){
            // Designations carry no value; TopLevel.compute evaluates only its formula, so null is
            // returned here.
            return null;
        }
        @Override
        public String print(){
            // Produces the call signature, e.g. funcName "f" with parameters [x, y] gives
            // "f(x,y)".
            return UserFunc.generateSignature(funcName,parameters.toArray(new String[parameters.size()]));
        }
        @Override
        public Bundle formulaStructure(){
            // The base Bundle holds blockID, parentheses and sign; the name and each parameter
            // follow, with the count written after the entries.
            Bundle formula = super.formulaStructure();
            formula.putSerializable("type",FunctionDesignation.class);
            formula.putString("func_name", funcName);

            for(int i=0;i<parameters.size();i++){
                formula.putString("param"+String.valueOf(i), parameters.get(i));
            }
            formula.putInt("parameters", parameters.size());
            return formula;

        }
        @Override
        public String getDesignation(){
            return funcName;
        }

        /**
         * Collects the distinct variable names in a saved formula Bundle by an iterative
         * depth-first walk. Two parallel stacks hold the node path and, for each node on it, the
         * index of the next child to visit; a node is tested again each time a child returns, but
         * the contains check keeps each name once. Example: an AddSub with children x and y yields
         * [x, y].
         */
        public static void probeVariables(Bundle formula, List<String>parNames){
            // The list is refilled in place, so callers such as updateParameters see only the new
            // names.
            parNames.clear();
            Stack<Bundle> nodes = new Stack<>();
            nodes.add(formula);
            Stack<Integer> takeBranch = new Stack<>();
            takeBranch.add(0);
            do{
                Bundle node = nodes.peek();
                // Every saved Bundle carries its block class under "type", which is how variables
                // are recognised without rebuilding blocks.
                Class node_type = (Class)node.getSerializable("type");
                // Only blocks marked KIND_VARIABLE count; constants and still-undefined names are
                // not parameters.
                if(node_type.equals(VariableOrConstant.class) && node.getInt("kind") == VariableOrConstant.KIND_VARIABLE){
                    // is a variable
                    String name = node.getString("var_name");
                    if(!parNames.contains(name))parNames.add(name);
                }
                // Nodes saved without "subs", such as VariableOrConstant, read 0 from
                // Bundle.getInt and are treated as leaves.
                if(node.getInt("subs")>takeBranch.peek()){
                    nodes.push(node.getBundle("sub"+takeBranch.peek()));
                    // The parent's counter is advanced before descending, so when the child is
                    // popped the walk resumes at the following sibling.
                    int last_val = takeBranch.pop();takeBranch.push(last_val+1);
                    takeBranch.push(0);
                }
                else{
                    // All children visited: drop the node and its counter and return to the
                    // parent.
                    nodes.pop();
                    takeBranch.pop();
                }
            }while(nodes.size()>0);
        }
        /**
         * Called by TopLevel.formulaStructure with the freshly saved formula so the stored
         * parameter list follows formula edits.
         */
        private void updateParameters(Bundle formula){
            probeVariables(formula, parameters);
        }

        @Override
        public boolean ensureViability()
        {
            boolean ok = true;
            // An empty name would leave nothing to refer to, so it is reset to the default and
            // false reports that a correction was made.
            if(funcName.length() == 0){
                funcName = defaultName;
                ok = false;
            }
            return ok;
        }
    }
    /**
     * Label naming a variable: the line's result becomes available under varName.
     */
    public static class VariableDesignation extends MathBlock.Designation {
        public static final String workingclass = baseworkingclass+"$VariableDesignation";
        public static final String classname = baseclassname+"$VariableDesignation";
        public VariableDesignation(){kind=Kind.Variable;}
        private static final String defaultName="var";

        /**
         * Default "var" keeps the label printable and non-empty when first created.
         */
        private String varName=defaultName;

        @Override
        public void fill(Bundle formulaStructure) throws Exception{
            super.fill(formulaStructure);
            // Only the name is stored beyond the base keys.
            varName = formulaStructure.getString("var_name");
        }
        /**
         * Applies a character edit to a name. A first char 'c' leaves it unchanged; "a<text>"
         * appends text, "a<text>@<pos>" inserts it at pos, and a third char 'r' clears the name
         * and inserts what lies between the first and last char. "dr" clears, "d@<k>" removes the
         * char before cursor k, and a bare "d" removes the last char. options must be non-empty,
         * and a non-numeric position makes Integer.valueOf throw NumberFormatException.
         */
        public static String processOptions(String name,String options){
            if (options.charAt(0) != 'c'){
                if (options.charAt(0) == 'a'){ // add some characters
                    int ins_char;
                    int arobase_ind = options.indexOf('@');
                    // Reset form: ins_char 0 on an empty name and arobase_ind at the last char, so
                    // "abr" turns any name into "b".
                    if (options.length()>2 && options.charAt(2) == 'r'){
                        ins_char =0;
                        name="";
                        arobase_ind = options.length()-1;
                    }
                    else if(arobase_ind!=-1) ins_char= Integer.valueOf(options.substring(arobase_ind+1,options.length()));
                    else {ins_char=name.length();arobase_ind=options.length();}

                    // Example: name "xy" with options "ab@1" gives ins_char 1 and text "b", so "x"
                    // + "b" + "y" = "xby"; "ab" alone appends to give "xyb".
                    name=name.substring(0,ins_char).concat(options.substring(1,arobase_ind)).concat(name.substring(ins_char,name.length()));
                }
                else if(options.charAt(0) == 'd'){ // remove a character
                    // Cursor positions are 1-based here: removing at k deletes the char at index
                    // k-1.
                    int rem_char;
                    if (options.length()>1 && options.charAt(1) == 'r'){
                        name="";
                    }
                    else if(name.length()>0){
                        if (options.length()>1 && options.charAt(1)=='@'){
                            rem_char = Integer.valueOf(options.substring(2,options.length()));
                        }
                        else rem_char = name.length();

                        // Example: "abc" with "d@2" gives rem_char 2, so "a" + "c" = "ac"; with a
                        // bare "d", rem_char equals the length and the last char is dropped,
                        // giving "ab".
                        if(rem_char==name.length())name=name.substring(0,rem_char-1);
                        else if (rem_char>0) name=name.substring(0,rem_char-1).concat(name.substring(rem_char,name.length()));
                        // when rem_char is 0 : ignore

                    }
                }
            }
            return name;
        }

        @Override
        public int alterWithOptions(String blockOptions, MathBlock target_block, MathBlock insert_block){
            // Returns this block's ID so the label keeps the highlight while it is being typed.
            varName = processOptions(varName, blockOptions);
            return blockID;
        }
        @Override
        public Result compute(UnitsOptions uo){
            return null;
        }
        @Override
        public String print(){
            // Printed with the assignment sign, e.g. "x = ", so TopLevel.print can put the formula
            // right after it.
            return varName+" = ";
        }
        @Override
        public Bundle formulaStructure(){
            Bundle formula = super.formulaStructure();
            formula.putSerializable("type", VariableDesignation.class);
            formula.putString("var_name", varName);
            return formula;

        }
        @Override
        public String getDesignation(){
            return varName;
        }

        @Override
        public boolean ensureViability()
        {
            boolean ok = true;
            // Same guard as for function names: an empty name is replaced by the default and false
            // is returned.
            if(varName.length() == 0){
                varName = defaultName;
                ok = false;
            }
            return ok;
        }
    }
    /**
     * Call of a user-defined function. Each rebuild copies the function's saved formula into a
     * private block chain evaluated in its own MathSpace, where the argument values are bound to
     * the function's parameter names.
     */
    public static class UserFunc extends Function{
        public static final String classname = baseclassname+"$UserFunc";
        /**
         * No-argument constructor for reflective creation; fill then supplies the real signature
         * and name.
         */
        public UserFunc(){name = "user_undefined";signature = name+"()";}
        private String signature;
        /**
         * Builds the compute chain straight away, which needs mEnvironment set first, hence the
         * assignment before processSubFormula.
         */
        public UserFunc(String fname, MathSpace env){
            name=fname;
            mEnvironment = env;
            processSubFormula();
        }
        /**
         * Parameter names of the definition in first-seen order; the argument at position i is
         * bound to vars[i].
         */
        private String vars[];
        /**
         * Private copy of the defining formula, rebuilt from its Bundle on every processSubFormula
         * call.
         */
        private MathBlock computeChain;
        /**
         * Environment that holds only the parameter bindings, so the copied formula resolves names
         * against the arguments.
         */
        private MathSpace mSubEnv;
        private MathBlock varBlocks[];
        /**
         * Fetches the definition by name, rebuilds the chain and realigns the argument blocks with
         * the parameter names. It returns false without touching the arguments when the name is
         * unknown or the rebuild throws.
         */
        private boolean processSubFormula(){
            boolean ret = false;
            // The definition is looked up by name each time, so edits to the function line take
            // effect at the next compute.
            Bundle subFormula = mEnvironment.lookupFunc(name);
            // A new sub-environment is created on every call, discarding the previous bindings
            // even when the lookup fails.
            mSubEnv = new MathSpace();
            if(subFormula!=null){
                try {
                    // The previous chain leaves the registry before being replaced, so rebuilt
                    // copies do not pile up under new IDs.
                    if(computeChain!=null)computeChain.dereferenceRecursive();
                    // The copy is parented to this call block; its saved IDs are still held by the
                    // defining formula, so the constructor gives the copy counter IDs.
                    computeChain = createRecursive(blockID,subFormula, mSubEnv);
                } catch (Exception e) {
                    Log.e("debug : UserFunc","error constructing compute chain for "+signature);
                    e.printStackTrace();
                    return ret;
                }
                List<String>varProbe = new ArrayList<>();
                // Parameter order comes from the same depth-first walk the designation uses, so
                // argument positions match the printed signature.
                FunctionDesignation.probeVariables(subFormula, varProbe);
                vars = varProbe.toArray(new String[varProbe.size()]);

                List<MathBlock>new_pars = new ArrayList<>();
                for(int i_var=0;i_var<vars.length;i_var++){
                    // Existing argument blocks keep their position; the loop covers vars.length
                    // positions, so extra arguments drop out of the list.
                    if(parameters.size()>i_var){
                        new_pars.add(parameters.get(i_var));
                        new_pars.get(i_var).setEnvironment(mEnvironment);
                    }
                    else{
                        // Missing arguments become variable blocks named after the parameter, so
                        // an unfilled f(x) reads x from the caller's environment. Example:
                        // definition uses x and y, call has one argument 2, giving arguments [2,
                        // y].
                        new_pars.add(new VariableOrConstant(vars[i_var],VariableOrConstant.KIND_VARIABLE));
                        new_pars.get(i_var).parentBlockID=blockID;
                    }
                    new_pars.get(i_var).setEnvironment(mEnvironment);
                    // Initial binding is computed with default unit options; compute rebinds with
                    // the caller's options.
                    mSubEnv.updateVariable(vars[i_var],new_pars.get(i_var).compute(new UnitsOptions()));
                }
                parameters.clear();
                parameters=new_pars;
                // Signature rebuilt from the names actually found, e.g. "f(x,y)", so print and the
                // saved Bundle follow the definition.
                signature = generateSignature(name,vars);
                ret = true;
            }
            else Log.e("debug : UserFunc","could not retrieve formula for user function "+signature);
            return ret;
        }
        /**
         * Joins the parameter names with commas inside parentheses; an empty array gives "f()".
         */
        private static String generateSignature(String name, String[]params){
            String signature = "";
            signature = name;
            signature += "(";
            for(int i=0;i<params.length;i++){
                signature+=params[i];
                if(i<params.length-1)signature+=",";
            }
            signature+=")";
            return signature;
        }
        /**
         * Everything before the first '(' is the function name, e.g. "f(x,y)" gives "f"; a string
         * without '(' is returned whole.
         */
        private static String extractFuncNameFromSignature(String sig){
            String name = sig;
            int par = sig.indexOf('(');
            if(par>-1){
                name = sig.substring(0,par);
            }
            return name;
        }
        @Override
        public void fill(Bundle formulaStructure) throws Exception{
            super.fill(formulaStructure);
            signature = formulaStructure.getString("signature");
            name = extractFuncNameFromSignature(signature);
            processSubFormula();
        }
        /**
         * Rebuilds the chain, computes and binds each argument in turn, then evaluates the chain.
         * The first argument with errors stops the evaluation and its Result is returned as it
         * stands. Chain errors are folded into one USER_FUNC_INTERNAL entry on this block, and an
         * unknown definition yields NaN with USER_FUNC_IN_FUNC.
         */
        @Override
        public Result compute(UnitsOptions uo){
            Result res = null, outcome=null;
            if(processSubFormula()){
                boolean prevent_computation=false;
                if(vars!=null){
                    for(int i_var=0;i_var<vars.length;i_var++){
                        // After a successful processSubFormula, parameters holds exactly
                        // vars.length blocks, so position i exists.
                        res = parameters.get(i_var).compute(uo);
                        if(res.errors.size()>0){ // param compute returned with error
                            prevent_computation = true;
                            break;
                        }
                        // Rebinding with the caller's unit options replaces the provisional values
                        // set during the rebuild.
                        mSubEnv.updateVariable(vars[i_var],res);
                    }
                }
                else Log.e("debug : UserFunc compute","parameters blocks have not been set");
                if(!prevent_computation){
                    res = computeChain.compute(uo);
                    if(res.errors.size()>0){// subchain compute returned with error : replaced by a single internal error
                        // Errors keyed to hidden blocks of the private copy can't be shown in the
                        // editor, so they are replaced by one error keyed to this call block.
                        res.errors.clear();
                        res.errors.append(blockID,Error.USER_FUNC_INTERNAL);
                    }
                    // Negation applies to the function's value only after a clean argument pass; a
                    // failed argument's Result is returned unnegated.
                    applyGeneralComputeModifiers(res);

                }
                outcome=res;
            }
            else {
                Log.i("debug","func act failed");
                // Result() starts as NaN, so the caller receives an undefined value together with
                // the error.
                Result duplicate = new Result();
                duplicate.errors.append(blockID, Error.USER_FUNC_IN_FUNC);
                outcome=duplicate;
            }
            return outcome;
        }
        @Override
        public Bundle formulaStructure(){
            Bundle formula = super.formulaStructure();
            formula.putSerializable("type",UserFunc.class);
            formula.putString("signature", signature);
            return formula;
        }
    }
    /**
     * Root of one editor line, holding the designation (label), the formula, the ResultValue that
     * displays the answer and a Reference number.
     */
    public static class TopLevel extends MathBlock{
        public static final String classname = baseclassname+"$TopLevel";
        /* top level blocks have no parent */
        public TopLevel(){
            // Already TOPLEVELID from the MathBlock constructor; a TopLevel is never a child of
            // another block.
            parentBlockID = TOPLEVELID;
        }
        /**
         * Wraps an existing formula tree in a new line. The Reference draws the next equation
         * number from env, and an equation label is named after it, e.g. number 3 gives "eq_3";
         * function and variable labels start with their default names.
         */
        public static TopLevel newBlockHierarchy(Designation.Kind kind, MathBlock formulaHierarchy, MathSpace env){
            TopLevel tl = new TopLevel();
            tl.formula = formulaHierarchy;
            // The formula is adopted by ID, which is what nextBlock and deleteBlock follow upward.
            tl.formula.parentBlockID = tl.blockID;
            // TopLevel does not override setEnvironment, so only its own field is set and the
            // formula keeps whatever environment it already had.
            tl.setEnvironment(env);

            tl.reference = new Reference(env);
            switch(kind){
                case Equation: tl.designation=new EquationDesignation("eq_"+tl.reference.number);break;
                case Function: tl.designation=new FunctionDesignation();break;
                case Variable: tl.designation=new VariableDesignation();break;
            }
            tl.designation.parentBlockID = tl.blockID;
            // Designation and result get the environment by direct assignment rather than through
            // setEnvironment.
            tl.designation.mEnvironment=env;
            tl.result = new ResultValue();
            tl.result.parentBlockID = tl.blockID;
            tl.result.mEnvironment = env;
            return tl;
        }
        /**
         * Rebuilds a line from saved designation and formula Bundles. The copy draws a fresh
         * equation number and an empty ResultValue, so the old answer isn't carried over;
         * createRecursive parents both rebuilt trees to the new TopLevel.
         */
        public static TopLevel copyBlockHierarchy(Bundle designation_struct, Bundle formula_struct, MathSpace env) throws Exception{
            TopLevel tl = new TopLevel();
            // Saved IDs still held by the original line are refused by the constructor, so the
            // copy gets counter IDs.
            tl.formula = createRecursive(tl.blockID,formula_struct,env);
            tl.setEnvironment(env);

            tl.reference = new Reference(env);

            tl.designation = ((MathBlock.Designation)createRecursive(tl.blockID,designation_struct,env));

            tl.result = new ResultValue();
            tl.result.parentBlockID = tl.blockID;
            tl.result.mEnvironment = env;

            return tl;
        }

        /**
         * New line whose formula is a single Blank awaiting input, under a caller-supplied label
         * that is adopted by ID.
         */
        public static TopLevel newDesignatedBlank(Designation formulaDesignation, MathSpace env){
            TopLevel tl = new TopLevel();

            // The Blank is the slot the user fills first; it gets the environment and this line as
            // parent.
            tl.formula = new Blank();
            tl.formula.setEnvironment(env);
            tl.formula.parentBlockID = tl.blockID;


            tl.setEnvironment(env);
            tl.reference = new Reference(env);

            // The designation is used as given: its environment is not set here, only its parent
            // link.
            tl.designation=formulaDesignation;

            tl.designation.parentBlockID = tl.blockID;

            tl.result = new ResultValue();
            tl.result.parentBlockID = tl.blockID;

            return tl;
        }
        /**
         * Answer shown after the formula; compute stores the formula's Result in it.
         */
        public ResultValue result;
        public Designation designation;
        public MathBlock formula;
        /**
         * Equation number of the line, parcelled into the Bundle under "ref".
         */
        public Reference reference;

        @Override
        public void fill(Bundle formulaStructure) throws Exception{
            super.fill(formulaStructure);
            designation = ((MathBlock.Designation)createRecursive(blockID,formulaStructure.getBundle("designation"),mEnvironment));
            formula = createRecursive(blockID,formulaStructure.getBundle("formula"),mEnvironment);
            result = (ResultValue) createRecursive(blockID,formulaStructure.getBundle("result"),mEnvironment);
            reference = formulaStructure.getParcelable("ref");
            mEnvironment.registerEquationNumber(reference.number);
        }
        /**
         * Evaluates the formula and keeps the Result as the displayed answer. result.value and res
         * are the same object, so the degree-to-radian conversion and the negation below also
         * change the stored answer.
         */
        @Override
        public Result compute(UnitsOptions uo){
            Result res = formula.compute(uo);
            result.value=res;
            // When degree output is off, an answer that came out in degrees is shown in radians:
            // checkNoUnits turns 90 degrees into about 1.571.
            if(!uo.tryOutputDegrees && res.unit == Units.DEGREES) result.value.checkNoUnits();
            applyGeneralComputeModifiers(res);
            return res;
        }

        @Override
        public String print(){
            // Concatenates label, formula and answer, e.g. "eq_1 = " + "1.000+2.000" + " = 3.000".
            return designation.print()+formula.print()+result.print();
        }
        /**
         * Only the formula or the designation can be swapped; the ResultValue slot is never a
         * target. The new block is fetched from the registry and re-parented to this line.
         */
        @Override
        public boolean replaceChildBlock(int last_block_ID, int new_block_ID){
            MathBlock mb = instances.getStrong(new_block_ID);
            boolean ok = false;
            if(formula.blockID == last_block_ID){
                formula = mb;
                mb.parentBlockID = blockID;
                ok = true;
            }
            else if(designation.blockID == last_block_ID){
                designation = (Designation) instances.getStrong(new_block_ID);
                mb.parentBlockID = blockID;
                ok = true;
            }
            return ok;
        }
        /**
         * Cursor order within a line is designation, formula, result. Entering from outside always
         * lands on the designation; moving left from the designation or right from the result
         * returns -1, which leaves the line.
         */
        @Override
        public int nextBlock(int child_id, int direction){
            int next = -1;
            if(child_id == designation.blockID && direction==1){
                next = formula.blockID;
            }
            else if(child_id == formula.blockID){
                next = (direction==1)?(result.blockID):(designation.blockID);
            }
            else if(child_id == result.blockID && direction==-1){
                next = formula.blockID;
            }
            else if(child_id == TOPLEVELID){
                next = designation.blockID;
            }
            return next;
        }
        @Override
        public Bundle formulaStructure(){
            Bundle form = super.formulaStructure();
            form.putSerializable("type",TopLevel.class);
            form.putBundle("formula", formula.formulaStructure());
            if(designation.kind == Designation.Kind.Function)((FunctionDesignation)designation).updateParameters(form.getBundle("formula"));

            form.putBundle("designation", designation.formulaStructure());
            form.putBundle("result", result.formulaStructure());
            form.putParcelable("ref", reference);
            return form;
        }
        /**
         * Handles deletion requests from children: a removed formula becomes a highlighted Blank,
         * and a removed label reverts to an equation label named from the reference number, with
         * the highlight on the line. Other requests return the target's own ID.
         */
        @Override
        public int alterWithOptions(String blockOptions, MathBlock target_block, MathBlock insert_block){
            if(blockOptions.charAt(0) == 'd'){
                if(target_block.blockID == formula.blockID){
                    // removed formula
                    formula.dereferenceRecursive();
                    formula = new Blank();
                    formula.parentBlockID = blockID;
                    return formula.blockID;
                }
                if(target_block.blockID == designation.blockID){
                    // removed designation
                    designation = new EquationDesignation("eq_"+reference.number);
                    designation.parentBlockID = blockID;
                    return blockID;
                }
            }
            return target_block.blockID;
        }
        /**
         * Children are dropped from the registry before the line itself.
         */
        @Override
        public void dereferenceRecursive(){
            formula.dereferenceRecursive();
            designation.dereferenceRecursive();
            result.dereferenceRecursive();
            super.dereferenceRecursive();
        }
    }

    /**
     * Equation number of a line; Parcelable so it can be stored in the line's Bundle and restored
     * by fill.
     */
    public static class Reference implements Parcelable {
        int number;
        public Reference(MathSpace env){
            // Numbers come from the environment's counter, so each new line or copy gets its own.
            number = env.getNextEquationNumber();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(number);
        }

        public static final Creator<Reference> CREATOR = new Creator<Reference>() {
            @Override
            public Reference createFromParcel(Parcel in) {
                return new Reference(in);
            }

            @Override
            public Reference[] newArray(int size) {
                return new Reference[size];
            }
        };
        /**
         * Reads the single int in the same order writeToParcel wrote it.
         */
        private Reference(Parcel in){
            number = in.readInt();
        }

        @Override
        public String toString(){
            // Prints the bare number, e.g. "3".
            return String.valueOf(number);
        }
    }
    /**
     * Block that evaluates to the stored answer of another line, named by refEq.
     */
    public static class EquationReference extends MathBlock{
        public static final String classname = baseclassname+"$EquationReference";

        /**
         * Factory used instead of a constructor so the reference name and environment are set
         * before the block is placed.
         */
        public static EquationReference newEquationReference(String ref_eq, MathSpace env){
            EquationReference er = new EquationReference();
            er.refEq=ref_eq;
            er.mEnvironment=env;
            return er;
        }
        String refEq;
        @Override
        public void fill(Bundle formulaStructure) throws Exception{
            super.fill(formulaStructure);
            refEq=formulaStructure.getString("ref_eq");
        }
        @Override
        public int alterWithOptions(String blockOptions, MathBlock target_block, MathBlock insert_block){
            return blockID;
        }
        @Override
        public Result compute(UnitsOptions uo){
            Result ans = null;
            if(mEnvironment!=null){
                ans = mEnvironment.lookupEquationResult(refEq);
                if(ans==null)ans=new Result();
                if(ans.undefined()){
                    ans.errors.append(blockID, Error.UNDEFINED_EQUATION);
                }
            }
            applyGeneralComputeModifiers(ans);
            return ans;
        }
        @Override
        public String print(){
            // Shows the reference as "ans(eq_2)" for a line named eq_2.
            return "ans("+refEq+")";
        }
        @Override
        public Bundle formulaStructure(){
            // The reference name is the only block-specific saved value.
            Bundle b = super.formulaStructure();
            b.putSerializable("type",EquationReference.class);
            b.putString("ref_eq",refEq);
            return b;
        }
    }

    /* placeholder for a Result */
    public static class ResultValue extends MathBlock{
        public static final String classname = baseclassname+"$ResultValue";
        /**
         * Displayed answer of a line, NaN until TopLevel.compute writes a Result; the display
         * options below are copied from the app settings when the block is created and then saved
         * and restored with it, so each line keeps its own display choices.
         */
        private ResultFormat value = ResultFormat.NaN;
        public boolean computeAsFraction = SettingsActivity.fraction_mode;
        public int computeMode = SettingsActivity.value_notation;
        public int giveDecimals = SettingsActivity.decimals_displayed;
        public boolean giveDegrees = SettingsActivity.display_degrees;
        @Override
        public void fill(Bundle formulaStructure) throws Exception{
            super.fill(formulaStructure);
            // The answer is restored from its parcelled form together with the display options, so
            // a restored line shows its last answer without recomputing.
            value = formulaStructure.getParcelable("value");
            giveDecimals = formulaStructure.getInt("display_decimals");
            computeAsFraction = formulaStructure.getBoolean("display_fraction");
            computeMode = formulaStructure.getInt("display_notation");
            giveDegrees = formulaStructure.getBoolean("display_degrees");
        }
        @Override
        public int alterWithOptions(String blockOptions, MathBlock target_block, MathBlock insert_block){
            return blockID;
        }
        @Override
        public Result compute(UnitsOptions uo){
            // Holds an answer but has no formula of its own, so compute returns null.
            return null;
        }
        @Override
        public String print(){
            // Formats with three decimals: a purely real value gives "2.500", a purely imaginary
            // one "1.000i", and a mixed one "2.500 + 1.000i"; a null value prints nothing.
            String ret = "";
            if(value != null){
                // Locale.ENGLISH keeps '.' as the decimal separator whatever the device locale.
                String real = String.format(Locale.ENGLISH, "%.3f", value.value.getReal());
                String imag = String.format(Locale.ENGLISH, "%.3fi", value.value.getImaginary());
                ret = (value.value.getImaginary() == 0)?(real):(value.value.getReal() == 0)?(imag):(real+" + "+imag);
                ret = " = "+ret;
            }
            return ret;
        }
        @Override
        public Bundle formulaStructure(){
            Bundle formula = super.formulaStructure();
            formula.putSerializable("type", ResultValue.class);
            // Saved with zero children so probeVariables treats it as a leaf.
            formula.putInt("subs", 0);
            formula.putParcelable("value",value);
            formula.putInt("display_decimals", giveDecimals);
            formula.putBoolean("display_fraction", computeAsFraction);
            formula.putBoolean("display_degrees", giveDegrees);
            formula.putInt("display_notation", computeMode);
            return formula;
        }
        /**
         * Refreshes display options from settings: in scientific mode they are copied, with
         * fractions allowed only when approx is false; otherwise fractions and degrees are off and
         * LAMBDA_NOTATION is used.
         */
        public void actualizeComputeOptions(boolean approx){
            if(SettingsActivity.scientificMode){
                giveDecimals = SettingsActivity.decimals_displayed;
                computeAsFraction = SettingsActivity.fraction_mode && !approx;
                giveDegrees = SettingsActivity.display_degrees;
                computeMode = SettingsActivity.value_notation;
            }
            else{
                giveDecimals = SettingsActivity.decimals_displayed;
                computeAsFraction = false;
                giveDegrees = false;
                computeMode = SettingsActivity.LAMBDA_NOTATION;
            }
        }
    }
    /**
     * Chain of factors such as a*b/c: elements holds the factors and over.get(i-1) tells whether
     * element i divides rather than multiplies, so over keeps one entry fewer than elements.
     */
    public static class MultDiv extends MathBlock {
        public static final String classname = baseclassname+"$MultDiv";
        private List<MathBlock> elements = new ArrayList<>();
        private List<Boolean> over = new ArrayList<>();

        @Override
        public void fill(Bundle formulaStructure) throws Exception{
            super.fill(formulaStructure);
            int subs = formulaStructure.getInt("subs");
            int sub;
            for(sub=0; sub < subs; sub++){
                if(formulaStructure.containsKey("sub" + String.valueOf(sub))) elements.add(createRecursive(blockID, formulaStructure.getBundle("sub" + String.valueOf(sub)), mEnvironment)); // create an instance from the information saved of the child block sub
                // unexpected keys are ignored
            }
            for(sub=0; sub < subs-1; sub++){
                if(formulaStructure.containsKey("over"+sub))over.add(formulaStructure.getBoolean("over"+sub));
            }
        }
        @Override
        public int alterWithOptions(String blockOptions, MathBlock target_block, MathBlock insert_block){
            int next;
            int index = 0;
            // "dl" picks the last element; since it starts with 'd' it then goes through the
            // removal path.
            if(blockOptions.equals("dl")){ // special case : remove last element
                index = elements.size()-1;
            }
            else if(elements.size() == 0){ // simple prepend
                if(target_block==null){
                    target_block=new Blank();
                    target_block.setEnvironment(mEnvironment);
                }
                elements.add(target_block);
                target_block.parentBlockID=blockID;
                // The created Blank is the slot the user fills next, already parented and in the
                // environment.
                if(insert_block==null)insert_block=new Blank(mEnvironment,blockID);
            }
            else{ // find the index in list
                // The search stops one short of the end, so a target that isn't found, or a null
                // one, is treated as the last element. Example: [a, b] with target b ends at index
                // 1 and the new factor goes to position 2.
                for(index=0;index<elements.size()-1;index++){
                    if(elements.get(index).equals(target_block))break;
                }
            }
            if(blockOptions.charAt(0) == 'd'){ // if user asks to remove block passed as target_block
                // The removed factor's subtree leaves the registry before it leaves the list.
                elements.get(index).dereferenceRecursive(); // dereference all sub nodes of the removed element
                elements.remove(index);
                int indm=index-1;if(indm<0)indm=0;
                // The operator in front of the removed factor goes with it, or the first operator
                // when the first factor is removed. Example: a*b/c minus b drops the '*' and keeps
                // "/c", giving a/c.
                over.remove(indm);
                // With one factor left the chain has no purpose, and DESTRUCTANDRECOVERID tells
                // deleteBlock to put the survivor in its place; otherwise the factor before the
                // gap is highlighted.
                next = (elements.size()==1)?(DESTRUCTANDRECOVERID):(elements.get(indm).blockID);
            }
            else{
                // The new factor is placed after the target and its operator flag goes into the
                // slot between them. Example: [a] with "/" and b gives elements [a, b] and over
                // [true].
                elements.add(index+1,insert_block);
                insert_block.parentBlockID = blockID;
                over.add(index,(blockOptions.charAt(0)=='/'));
                // A Blank target keeps the highlight because it still needs input; otherwise the
                // newly inserted factor is highlighted.
                next = (target_block!=null && target_block.getClass().equals(Blank.class))?(target_block.blockID):(insert_block.blockID);
            }
            return next;
        }
        @Override
        public boolean replaceChildBlock(int last_block_ID, int new_block_ID){
            boolean ok = false;
            for(int i=0;i<elements.size();i++){
                if(elements.get(i).blockID == last_block_ID){
                    elements.set(i, instances.getStrong(new_block_ID));
                    instances.getStrong(new_block_ID).parentBlockID=blockID;
                    ok = true;
                    break;
                }
            }
            if(!ok) Log.e("debug : replaceChildBlock","Could not replace child block "+last_block_ID+" with block "+new_block_ID+" in "+this.getClass()+ " ID "+ blockID);
            return ok;
        }
        @Override
        public int nextBlock(int child_id, int direction){
            int index;
            int next;
            if(child_id==TOPLEVELID){
                next = (direction==-1)?(elements.get(elements.size()-1).blockID):(elements.get(0).blockID);
            }
            else{
                for(index=0;index<elements.size();index++){
                    if(elements.get(index).blockID==child_id)break;
                }
                // An ID not found in the list leaves index at size, which also climbs to the
                // parent.
                next = (((direction==1)&&(index<elements.size()-1))||((direction==-1)&&(index>0)&&(index<elements.size()))) ? elements.get(index+direction).blockID : super.nextBlock(blockID, direction) ;
            }
            return next;
        }

        @Override
        public Result compute(UnitsOptions uo){
            Result ret, ress[];
            if(elements.size()>=2){
                ress=new Result[elements.size()];
                for(int i=0;i<elements.size();i++){
                    ress[i]=elements.get(i).compute(uo);
                }
                // MergeError returns a fresh NaN Result with the errors, so value and unit must be
                // set explicitly from the first factor.
                ret=Result.MergeError(ress);
                ret.value=ress[0].value;
                ret.unit=ress[0].unit;
                for (int i=1;i<elements.size();i++){
                    // A plain factor scales an angle as it is: when one side is in degrees, so is
                    // the product or quotient.
                    if(ress[i].unit == Units.DEGREES) ret.unit = Units.DEGREES;
                    if(over.get(i-1)){
                        // Example: 6/0 becomes +∞ and -6/0 becomes −∞ with DIVIDE_BY_0, while 0/0
                        // becomes NaN.
                        if (!ress[i].value.equals(Complex.ZERO)) ret.value = ret.value.divide(ress[i].value);
                        else {
                            if (ret.value.getReal() > 0.0) ret.value = new Complex(Double.POSITIVE_INFINITY, 0.0);
                            else if (ret.value.getReal() < 0.0) ret.value = new Complex(Double.NEGATIVE_INFINITY, 0.0);
                            else ret.value = Complex.NaN;
                            ret.errors.append(blockID, Error.DIVIDE_BY_0);
                        }
                    }
                    else{
                        // Complex multiplication, so imaginary parts combine, e.g. (1+i)*(1-i) =
                        // 2.
                        ret.value = ret.value.multiply(ress[i].value);
                    }
                }
            }
            else if (elements.size()==1){
                // A single factor returns the child's own Result object; this block's negation is
                // then applied on top.
                ret=elements.get(0).compute(uo);
            }
            else{
                ret=new Result();
                ret.errors.append(blockID,Error.MISSING_CHILD_BLOCKS); // 0 elements is an error
            }
            // Negation is applied to the whole product, e.g. a negative chain 2*3 gives -6.
            applyGeneralComputeModifiers(ret);
            return ret;
        }

        /**
         * Prints factors joined by '*' or '/', e.g. "1.000*2.000/3.000"; fewer than two factors
         * print nothing.
         */
        @Override
        public String print(){
            String out="";
            if(elements.size() >= 2){
                out=elements.get(0).print();
                for(int i=1;i<elements.size();i++){
                    if(over.get(i-1))out+="/"+elements.get(i).print();else out+="*"+elements.get(i).print();
                }
            }
            return out;
        }

        @Override
        public Bundle formulaStructure(){
            Bundle formula = super.formulaStructure();
            formula.putSerializable("type", MultDiv.class);
            formula.putInt("subs", elements.size());
            if(elements.size() >=2){
                for(int i=0;i<elements.size();i++){
                    formula.putBundle("sub"+i, elements.get(i).formulaStructure());
                }
                for(int i=0;i<over.size();i++){
                    formula.putBoolean("over"+i, over.get(i));
                }
            }
            return formula;
        }
        @Override
        public void dereferenceRecursive(){
            for(int i=0;i<elements.size();i++){
                elements.get(i).dereferenceRecursive();
            }
            elements.clear();
            super.dereferenceRecursive();
        }
        @Override
        protected void checkTree(){
            MathBlock mb;
            Iterator<MathBlock> iterator = elements.iterator();
            while (iterator.hasNext()){
                    mb = iterator.next();
                    if(mb.parentBlockID!=blockID)Log.e("debug : checkTree","child of MulDiv "+mb.getClass().getSimpleName()+" ID="+mb.blockID+" does not have its parent block correctly set.");
                    mb.checkTree();
            }
        }
    }
    /**
     * Chain of terms such as a+b-c, built like MultDiv: minus.get(i-1) tells whether term i is
     * subtracted, and minus keeps one entry fewer than elements.
     */
    public static class AddSub extends MathBlock {
        public static final String classname = baseclassname+"$AddSub";
        private List<MathBlock> elements = new ArrayList<>();
        private List<Boolean> minus = new ArrayList<>();

        @Override
        public void fill(Bundle formulaStructure) throws Exception{
            super.fill(formulaStructure);
            int subs = formulaStructure.getInt("subs");
            int sub;
            for(sub=0; sub < subs; sub++){
                if(formulaStructure.containsKey("sub" + String.valueOf(sub))) elements.add(createRecursive(blockID, formulaStructure.getBundle("sub" + String.valueOf(sub)), mEnvironment)); // create an instance from the information saved of the child block sub
                // unexpected keys are ignored
            }
            for(sub=0; sub < subs-1; sub++){
                if(formulaStructure.containsKey("minus"+sub))minus.add(formulaStructure.getBoolean("minus"+sub));
            }
        }
        @Override
        public int alterWithOptions(String blockOptions, MathBlock target_block, MathBlock insert_block){
            int index = 0;
            if(blockOptions.equals("dl")){ // special case : remove last element
                index = elements.size()-1;
            }
            else if(elements.size() == 0){ // simple prepend
                if(target_block==null){
                    target_block=new Blank();
                    target_block.setEnvironment(mEnvironment);
                }
                elements.add(target_block);
                target_block.parentBlockID=blockID;
                index=0;
                if(insert_block==null)insert_block=new Blank(mEnvironment,blockID);
            }
            else{ // find the index in list
                // The search stops one short of the end, so a target that isn't found is treated
                // as the last term.
                for(index=0;index<elements.size()-1;index++){
                    if(elements.get(index).equals(target_block))break;
                }
            }
            int next;
            if(blockOptions.charAt(0) == 'd'){ // if user asks to remove block
                elements.get(index).dereferenceRecursive(); // dereference all sub nodes of the removed element
                elements.remove(index);
                int indm=index-1;if(indm<0)indm=0;
                // The sign in front of the removed term goes with it, so a+b-c minus b leaves a-c.
                minus.remove(indm);
                // One term left returns DESTRUCTANDRECOVERID so deleteBlock can replace this chain
                // with that term.
                next = (elements.size()==1)?(DESTRUCTANDRECOVERID):(elements.get(indm).blockID);
            }
            else{
                elements.add(index+1,insert_block);
                insert_block.parentBlockID = blockID;
                // Example: [a] with "-" and b gives elements [a, b] and minus [true], printed
                // "a-b".
                minus.add(index,(blockOptions.charAt(0)=='-'));
                // A Blank target keeps the highlight, otherwise the new term does.
                next = (target_block.getClass().equals(Blank.class))?(target_block.blockID):(insert_block.blockID);
            }
            return next;
        }
        @Override
        public boolean replaceChildBlock(int last_block_ID, int new_block_ID){
            boolean ok = false;
            for(int i=0;i<elements.size();i++){
                if(elements.get(i).blockID == last_block_ID){
                    elements.set(i, instances.getStrong(new_block_ID));
                    instances.getStrong(new_block_ID).parentBlockID=blockID;
                    ok = true;
                    break;
                }
            }
            if(!ok) Log.e("debug : replaceChildBlock","Could not replace child block "+last_block_ID+" with block "+new_block_ID+" in "+this.getClass()+ " ID "+ blockID);
            return ok;
        }
        @Override
        public int nextBlock(int child_id, int direction){
            int index;
            int next;
            if(child_id==TOPLEVELID){
                next = (direction==-1)?(elements.get(elements.size()-1).blockID):(elements.get(0).blockID);
            }
            else{
                // The search stops at size-1, so an ID not found counts as the last term and
                // moving right from it climbs out.
                for(index=0;index<elements.size()-1;index++){
                    if(elements.get(index).blockID==child_id)break;
                }
                next = (((direction==1)&&(index<(elements.size()-1)))||((direction==-1)&&(index>0)&&(index<elements.size()))) ? elements.get(index+direction).blockID : super.nextBlock(blockID, direction) ;
            }
            return next;
        }

        /* Computation interface methods */

        @Override
        public Result compute(UnitsOptions uo){
            // Evaluates every term, then folds left to right. Before each step MatchUnits converts
            // whichever operand lacks degrees into degrees when the other has them. Example: 90° +
            // π/2 turns π/2 into 90 and gives 180°. One term passes through; an empty chain is NaN
            // with MISSING_CHILD_BLOCKS.
            Result ret, ress[];
            if(elements.size()>=2){
                ress=new Result[elements.size()];
                for(int i=0;i<elements.size();i++){
                    ress[i]=elements.get(i).compute(uo);
                }
                ret=Result.MergeError(ress);
                ret.value=ress[0].value;
                ret.unit=ress[0].unit;
                for (int i=1;i<elements.size();i++){
                    // MatchUnits mutates the Results in place, so the running total may switch to
                    // degrees during the fold.
                    Result.MatchUnits(ret,ress[i]);
                    if(minus.get(i-1)) ret.value = ret.value.subtract(ress[i].value);
                    else ret.value = ret.value.add(ress[i].value);
                }
            }
            else if (elements.size()==1){
                // A single term returns its own Result, negated afterwards if this chain is
                // negative.
                ret=elements.get(0).compute(uo);
            }
            else{
                ret=new Result();
                ret.errors.append(blockID,Error.MISSING_CHILD_BLOCKS);
            }
            applyGeneralComputeModifiers(ret);
            return ret;
        }

        @Override
        public String print(){
            // Prints terms joined by '+' or '-', e.g. "1.000+2.000-3.000"; fewer than two terms
            // print nothing.
            String out="";
            if(elements.size() >= 2){
                out=elements.get(0).print();
                for(int i=1;i<elements.size();i++){
                    if(minus.get(i-1))out+="-"+elements.get(i).print();else out+="+"+elements.get(i).print();
                }
            }
            return out;
        }

        @Override
        public Bundle formulaStructure(){
            // Saves the same key layout fill reads, writing children and signs only for two or
            // more terms.
            Bundle formula = super.formulaStructure();
            formula.putSerializable("type", AddSub.class);
            formula.putInt("subs", elements.size());
            if(elements.size() >=2){
                for(int i=0;i<elements.size();i++){
                    formula.putBundle("sub"+i, elements.get(i).formulaStructure());
                }
                for(int i=0;i<minus.size();i++){
                    formula.putBoolean("minus"+i, minus.get(i));
                }
            }
            return formula;
        }

        /* specific methods */

        // append element to list
        public void append(int at_index, boolean substract, MathBlock insert_block){
            elements.add(at_index,insert_block);
            minus.add(at_index-1,substract);
        }

        /* relations interface methods */
        @Override
        public void dereferenceRecursive(){
            // Each term's subtree leaves the registry before the list is cleared.
            for(int i=0;i<elements.size();i++){
                elements.get(i).dereferenceRecursive();
            }
            elements.clear();
            super.dereferenceRecursive();
        }

        @Override
        protected void checkTree(){
            // Debug walk: logs terms with a wrong parent link and descends into each.
            for(MathBlock mb : elements){
                if(mb.parentBlockID!=blockID)Log.e("debug : checkTree","child of AddSub "+mb.getClass().getSimpleName()+" ID="+mb.blockID+" does not have its parent block correctly set.");
                mb.checkTree();
            }
        }
    }
    /**
     * Number literal edited as text. digitsChain is what the user typed and value its parsed
     * double; the sign comes from the negative flag, and unit marks degrees.
     */
    public static class Value extends MathBlock {
        public static final String classname = baseclassname+"$Value";
        private double value;
        /**
         * Digits after the decimal point: -1 means no point, 0 a point with nothing after it.
         */
        private int fractionalPart=-1; // -1 indicates no decimal point
        /**
         * Typed text that is parsed into value after each edit.
         */
        private String digitsChain="";
        /**
         * NONE or DEGREES, toggled by the '°' option and passed to compute so angle functions can
         * convert.
         */
        private int unit = Units.NONE;

        @Override
        public void fill(Bundle formulaStructure) throws Exception{
            // Restores both the parsed value and the typed text, so editing resumes with the same
            // characters.
            super.fill(formulaStructure);
            value = formulaStructure.getDouble("value");
            fractionalPart = formulaStructure.getInt("decimals");
            digitsChain = formulaStructure.getString("digits-chain");
            unit = formulaStructure.getInt("unit");
        }
        @Override
        public int alterWithOptions(String blockOptions, MathBlock target_block, MathBlock insert_block){
            int result = DESTRUCTID;
            int ins_char;

            if(blockOptions.charAt(0) == 'a'){
                int arobase_ind = blockOptions.indexOf('@');
                // Reset is signalled by a trailing 'r' on an option longer than two chars: the
                // chain is emptied and the text between the first and last char is inserted at 0,
                // e.g. "a5r" gives "5".
                if (blockOptions.length()>2 && blockOptions.charAt(blockOptions.length()-1) == 'r'){
                    ins_char =0;
                    digitsChain="";
                    fractionalPart=-1;
                    arobase_ind = blockOptions.length()-1;
                }
                else if(arobase_ind!=-1) ins_char= Integer.valueOf(blockOptions.substring(arobase_ind+1,blockOptions.length()));
                else {ins_char=digitsChain.length();arobase_ind=blockOptions.length();}

                // The second char decides whether a point or ordinary text is inserted.
                if(blockOptions.charAt(1) == '.'){ // add a dot
                    // A second point is ignored, so a chain holds at most one; fractionalPart
                    // becomes 0 when the point is placed.
                    if(fractionalPart<0){digitsChain=digitsChain.substring(0,ins_char).concat(".").concat(digitsChain.substring(ins_char,digitsChain.length()));fractionalPart=0;}
                }
                else{ // add a digit / a character
                    // Once a point exists, each added character increments fractionalPart.
                    if(fractionalPart>=0)fractionalPart++;
                    digitsChain=digitsChain.substring(0,ins_char).concat(blockOptions.substring(1,arobase_ind)).concat(digitsChain.substring(ins_char,digitsChain.length()));
                }
            }
            else if(blockOptions.charAt(0) == 'd'){
                int rem_char;
                // Nothing left to delete, or a bare "d": DESTRUCTID asks the caller to remove the
                // whole block.
                if(digitsChain.length()<=0 || blockOptions.length()<=1)return result;
                if(blockOptions.charAt(1) == 'r'){
                    digitsChain="";
                    // Clearing returns right away with this block's ID, skipping the reparse at
                    // the end.
                    return blockID;
                }
                else if (blockOptions.charAt(1)=='@'){
                    // Cursor k is 1-based; k of 0 or less means the cursor is before the first
                    // char, so nothing is removed.
                    rem_char = Integer.valueOf(blockOptions.substring(2));if(rem_char<=0)return blockID;
                    rem_char--;
                }
                else rem_char = digitsChain.length()-1;

                // Removing the point drops the fraction count; removing a char inside the
                // fractional tail lowers it. Example: "1.25" with 2 decimals loses its last char
                // (4-3=1, within 2) and keeps 1 decimal, while removing the leading "1" (4-0=4)
                // keeps the count.
                if(digitsChain.charAt(rem_char)=='.')fractionalPart=-1;
                else if(fractionalPart>0 && digitsChain.length()-rem_char<=fractionalPart)fractionalPart--;
                // Removes the single char at rem_char.
                digitsChain=digitsChain.substring(0,rem_char).concat(digitsChain.substring(rem_char+1, digitsChain.length()));
            }
            else if(blockOptions.charAt(0) == 'r'){ // replace full digits chain
                // Whole-chain replacement keeps fractionalPart unchanged.
                digitsChain=blockOptions.substring(1);
            }
            else if(blockOptions.charAt(0) == '°'){
                // degrees mode changed
                if(unit==Units.DEGREES)unit = Units.NONE;
                else unit = Units.DEGREES;
            }

            // A lone point has no number, so value is NaN and compute reports NAN_VALUE; an empty
            // chain keeps the previous value; other text goes through Double.valueOf, which throws
            // NumberFormatException on unparsable input.
            if(digitsChain.equals(".")) value = Double.NaN;
            else if(digitsChain.length() > 0) value = Double.valueOf(digitsChain);

            result = blockID;
            return result;
        }

        /* Computation interface methods */

        @Override
        public Result compute(UnitsOptions uo){
            // The Result starts as NaN and carries the block's unit.
            Result res = new Result();
            res.unit=unit;
            // Only the magnitude enters the result, so a chain such as "-3" computes as 3 and the
            // sign comes solely from the negative flag.
            if (!Double.isNaN(value))res.value=new Complex(Math.abs(value), 0);
            else res.errors.append(blockID,Error.NAN_VALUE);
            // Example: value 3 with negative set yields -3.
            applyGeneralComputeModifiers(res);
            return res;
        }

        @Override
        public String print(){
            // Shows the parsed value with three decimals, e.g. 2.5 prints "2.500".
            return String.format(Locale.ENGLISH, "%.3f", value);
        }

        @Override
        public Bundle formulaStructure(){
            // Saves both value and text plus the decimals count and unit, matching the keys fill
            // reads.
            Bundle formula = super.formulaStructure();
            formula.putSerializable("type", Value.class);
            formula.putInt("subs", 0);
            formula.putDouble("value", value);
            formula.putInt("decimals", fractionalPart);
            formula.putString("digits-chain", digitsChain);
            formula.putInt("unit", unit);
            return formula;
        }

        /* specific methods */

        public static Value newValueBlock(String digits_chain){
            Value ret = new Value();
            ret.digitsChain = digits_chain;
            ret.value = Double.valueOf(ret.digitsChain);
            ret.fractionalPart = -1;
            ret.unit=Units.NONE;
            return ret;
        }

        @Override
        public boolean ensureViability()
        {
            // Lets ConversionUtility normalise the chain under its digit limit; a changed chain is
            // stored and false reports the correction.
            String ndc = ConversionUtility.validateDigitsChain(digitsChain, ConversionUtility.CHECK_FOR_MAX_DIGITS);
            boolean ok = true;
            if(!ndc.equals(digitsChain)){
                digitsChain = ndc;
                ok = false;
            }
            return ok;
        }
    }

    /**
     * Codes selecting how alterBlock and dropBlock combine a new or dropped block with the target.
     */
    public static class AlterMethod{
        public static final int APPEND = 0;
        public static final int REPLACE = 1;
        public static final int MULTIPLY = 2;
        public static final int WRAP = 3;
        public static final int DEFINE = 4;
        public static final int WRITE = 5;
    }
    public static class Lnx extends Function {
        /**
         * One required parameter slot; alterWithOptions "w" creates exactly the slots the req
         * counts ask for.
         */
        public Lnx(){name="ln";reqParameters=1;}

        // compute interface
        @Override
        public Result compute(UnitsOptions uo){
            // Reads the first parameter, which must exist, as the "w" option creates it.
            Result ans = parameters.get(0).compute(uo);
            // Degrees are turned into radians before the logarithm, and the result carries no
            // unit.
            ans.checkNoUnits();
            // Principal complex logarithm, so ln(-1) gives πi.
            ans.value=ans.value.log();
            applyGeneralComputeModifiers(ans);
            return ans;
        }

        @Override
        public Bundle formulaStructure(){
            Bundle formula = super.formulaStructure();
            formula.putSerializable("type", Lnx.class);
            return formula;
        }
    }
    /**
     * Logarithm with an arbitrary base: the base is the single index slot and the argument the
     * single parameter.
     */
    public static class Logbx extends Function {
        public Logbx(){name="log";reqParameters=1;reqIndices=1;}

        // compute interface
        @Override
        public Result compute(UnitsOptions uo){
            Result b = indices.get(0).compute(uo);
            b.checkNoUnits();
            Result x = parameters.get(0).compute(uo);
            x.checkNoUnits();
            // Errors from base and argument are merged into a fresh Result.
            Result ans = Result.MergeError(b,x);

            // Change of base: ln x / ln b, e.g. base 2 and x 8 give ln 8 / ln 2 = 3.
            ans.value=x.value.log().divide(b.value.log());
            applyGeneralComputeModifiers(ans);
            return ans;
        }

        @Override
        public Bundle formulaStructure(){
            Bundle formula = super.formulaStructure();
            formula.putSerializable("type", Logbx.class);
            return formula;
        }
    }
    public static class ArgTangentHyperbolic extends Function {
        public ArgTangentHyperbolic(){name="artanh";reqParameters=1;}

        // compute interface
        @Override
        public Result compute(UnitsOptions uo) {
            Result ans = parameters.get(0).compute(uo);
            ans.checkNoUnits();
            // artanh z = ½ ln((1+z)/(1−z)); e.g. z = 0.5 gives 0.5·ln 3 ≈ 0.549.
            ans.value = ans.value.add(1.0).divide(Complex.ONE.subtract(ans.value)).log().multiply(0.5);
            applyGeneralComputeModifiers(ans);
            return ans;
        }

        @Override
        public Bundle formulaStructure() {
            Bundle formula = super.formulaStructure();
            formula.putSerializable("type", ArgTangentHyperbolic.class);
            return formula;
        }
    }
    public static class ArgCosinusHypebolic extends Function {
        public ArgCosinusHypebolic(){name="arcosh";reqParameters=1;}

        // compute interface
        @Override
        public Result compute(UnitsOptions uo) {
            Result ans = parameters.get(0).compute(uo);
            ans.checkNoUnits();
            // arcosh z = ln(z + √(z²−1)); e.g. z = 1 gives ln 1 = 0.
            ans.value = ans.value.add(ans.value.pow(2.0).add(-1.0).sqrt()).log();
            applyGeneralComputeModifiers(ans);
            return ans;
        }

        @Override
        public Bundle formulaStructure() {
            Bundle formula = super.formulaStructure();
            formula.putSerializable("type", ArgCosinusHypebolic.class);
            return formula;
        }
    }
    public static class ArgSinusHyperbolic extends Function {
        public ArgSinusHyperbolic(){name="arsinh";reqParameters=1;}

        // compute interface
        @Override
        public Result compute(UnitsOptions uo) {
            Result ans = parameters.get(0).compute(uo);
            ans.checkNoUnits();
            // arsinh z = ln(z + √(z²+1)); e.g. z = 0 gives 0.
            ans.value = ans.value.add(ans.value.pow(2.0).add(1.0).sqrt()).log();
            applyGeneralComputeModifiers(ans);
            return ans;
        }

        @Override
        public Bundle formulaStructure() {
            Bundle formula = super.formulaStructure();
            formula.putSerializable("type", ArgSinusHyperbolic.class);
            return formula;
        }
    }
    public static class TangentHyperbolic extends Function {
        public TangentHyperbolic(){name="tanh";reqParameters=1;}

        // compute interface
        @Override
        public Result compute(UnitsOptions uo){
            Result ans = parameters.get(0).compute(uo);
            // Degree inputs are converted to radians before the hyperbolic function is applied.
            ans.checkNoUnits();
            ans.value = ans.value.tanh();
            applyGeneralComputeModifiers(ans);
            return ans;
        }

        @Override
        public Bundle formulaStructure(){
            Bundle formula = super.formulaStructure();
            formula.putSerializable("type",TangentHyperbolic.class);
            return formula;
        }
    }
    public static class CosinusHyperbolic extends Function {
        public CosinusHyperbolic(){name="cosh";reqParameters=1;}

        // compute interface
        @Override
        public Result compute(UnitsOptions uo){
            Result ans = parameters.get(0).compute(uo);
            ans.checkNoUnits();
            ans.value = ans.value.cosh();
            applyGeneralComputeModifiers(ans);
            return ans;
        }

        @Override
        public Bundle formulaStructure(){
            Bundle formula = super.formulaStructure();
            formula.putSerializable("type",CosinusHyperbolic.class);
            return formula;
        }
    }
    public static class SinusHyperbolic extends Function {
        public SinusHyperbolic(){name="sinh";reqParameters=1;}

        // compute interface
        @Override
        public Result compute(UnitsOptions uo){
            Result ans = parameters.get(0).compute(uo);
            ans.checkNoUnits();
            ans.value = ans.value.sinh();
            applyGeneralComputeModifiers(ans);
            return ans;
        }

        @Override
        public Bundle formulaStructure(){
            Bundle formula = super.formulaStructure();
            formula.putSerializable("type",SinusHyperbolic.class);
            return formula;
        }
    }
    public static class Arctangent extends Function {
        public Arctangent(){name="arctan";reqParameters=1;}

        // compute interface
        @Override
        public Result compute(UnitsOptions uo){
            Result ans = parameters.get(0).compute(uo);
            // Degrees are removed first; the arctangent itself is in radians.
            ans.checkNoUnits();
            ans.value = ans.value.atan();
            // Converts to degrees only when asked and only for a real result, e.g. atan(1) = π/4
            // becomes 45.
            if(uo.tryOutputDegrees) ans.convertToDegrees();
            applyGeneralComputeModifiers(ans);
            return ans;
        }

        @Override
        public Bundle formulaStructure(){
            Bundle formula = super.formulaStructure();
            formula.putSerializable("type",Arctangent.class);
            return formula;
        }
    }
    public static class Arccosinus extends Function {
        public Arccosinus(){name="arccos";reqParameters=1;}

        // compute interface
        @Override
        public Result compute(UnitsOptions uo){
            Result ans = parameters.get(0).compute(uo);
            ans.checkNoUnits();
            ans.value = ans.value.acos();
            // arccos(0) = π/2 becomes 90 in degree mode; complex results, such as arccos(2), stay
            // in radians because convertToDegrees refuses them.
            if(uo.tryOutputDegrees) ans.convertToDegrees();
            applyGeneralComputeModifiers(ans);
            return ans;
        }

        @Override
        public Bundle formulaStructure(){
            Bundle formula = super.formulaStructure();
            formula.putSerializable("type",Arccosinus.class);
            return formula;
        }
    }
    public static class Arcsinus extends Function {
        public Arcsinus(){name="arcsin";reqParameters=1;}

        // compute interface
        @Override
        public Result compute(UnitsOptions uo){
            Result ans = parameters.get(0).compute(uo);
            ans.checkNoUnits();
            ans.value = ans.value.asin();
            // arcsin(1) = π/2 becomes 90 in degree mode; arcsin of 2 is complex and stays in
            // radians.
            if(uo.tryOutputDegrees) ans.convertToDegrees();
            applyGeneralComputeModifiers(ans);
            return ans;
        }

        @Override
        public Bundle formulaStructure(){
            Bundle formula = super.formulaStructure();
            formula.putSerializable("type",Arcsinus.class);
            return formula;
        }
    }
    public static class Tangent extends Function {
        public Tangent(){name="tan";reqParameters=1;}

        // compute interface
        @Override
        public Result compute(UnitsOptions uo){
            Result ans = parameters.get(0).compute(uo);
            // Degree inputs become radians first, so tan of 45° computes tan(π/4) = 1.
            ans.checkNoUnits();
            ans.value = ans.value.tan();
            applyGeneralComputeModifiers(ans);
            return ans;
        }

        @Override
        public Bundle formulaStructure(){
            Bundle formula = super.formulaStructure();
            formula.putSerializable("type",Tangent.class);
            return formula;
        }
    }
    public static class Cosinus extends Function {
        public Cosinus(){name="cos";reqParameters=1;}

        // compute interface
        @Override
        public Result compute(UnitsOptions uo){
            Result ans = parameters.get(0).compute(uo);
            // cos of 180° is computed as cos(π) = -1.
            ans.checkNoUnits();
            ans.value = ans.value.cos();
            applyGeneralComputeModifiers(ans);
            return ans;
        }

        @Override
        public Bundle formulaStructure(){
            Bundle formula = super.formulaStructure();
            formula.putSerializable("type", Cosinus.class);
            return formula;
        }
    }
    public static class Sinus extends Function {
        public Sinus(){name="sin";reqParameters=1;}

        // compute interface
        @Override
        public Result compute(UnitsOptions uo){
            Result ans = parameters.get(0).compute(uo);
            // sin of 90° is computed as sin(π/2) = 1.
            ans.checkNoUnits();
            ans.value = ans.value.sin();
            applyGeneralComputeModifiers(ans);
            return ans;
        }

        @Override
        public Bundle formulaStructure(){
            Bundle formula = super.formulaStructure();
            formula.putSerializable("type", Sinus.class);
            return formula;
        }
    }
    public static class Round extends Function {
        public Round(){name="round";reqParameters=1;}

        // compute interface
        @Override
        public Result compute(UnitsOptions uo){
            Result ans = parameters.get(0).compute(uo);
            // Rounds real and imaginary parts separately with FastMath.round, which rounds halves
            // upward: 2.5 − 1.5i becomes 3 − 1i. The unit is left as it was.
            ans.value = new Complex(FastMath.round(ans.value.getReal()), FastMath.round(ans.value.getImaginary()));
            applyGeneralComputeModifiers(ans);
            return ans;
        }

        @Override
        public Bundle formulaStructure(){
            Bundle formula = super.formulaStructure();
            formula.putSerializable("type", Round.class);
            return formula;
        }
    }
    /**
     * Base of named functions with three ordered child lists: exponents, indices (such as a log
     * base) and parameters. Subclasses set the req counts and implement compute over these lists.
     */
    public abstract static class Function extends MathBlock {
        public static final String classname = baseclassname+"$Function";
        /**
         * Arguments in order; subclasses read them by position.
         */
        List<MathBlock> parameters = new ArrayList<>();
        List<MathBlock> exponents = new ArrayList<>();
        List<MathBlock> indices = new ArrayList<>();
        /**
         * Text shown by print before the child lists.
         */
        String name;
        /**
         * Number of slots of each kind that alterWithOptions "w" creates.
         */
        protected int reqParameters=0;
        protected int reqExponents=0;
        protected int reqIndices=0;

        @Override
        public void fill(Bundle formulaStructure) throws Exception{
            super.fill(formulaStructure);
            formulaStructure.getInt("subs");
            int sub;
            // children are numbered : exponents, then indices, then parameters
            for(sub=0;sub<formulaStructure.getInt("exponents");sub++){
                if(formulaStructure.containsKey("sub"+String.valueOf(sub)))exponents.add(createRecursive(blockID,formulaStructure.getBundle("sub"+String.valueOf(sub)),mEnvironment));
            }
            for(int i=0;i<formulaStructure.getInt("indices");i++,sub++){
                if(formulaStructure.containsKey("sub"+String.valueOf(sub)))indices.add(createRecursive(blockID,formulaStructure.getBundle("sub"+String.valueOf(sub)),mEnvironment));
            }
            for(int i=0;i<formulaStructure.getInt("parameters");i++,sub++){
                if(formulaStructure.containsKey("sub"+String.valueOf(sub)))parameters.add(createRecursive(blockID,formulaStructure.getBundle("sub"+String.valueOf(sub)),mEnvironment));
            }
        }
        @Override
        public int alterWithOptions(String blockOptions, MathBlock target_block, MathBlock insert_block){
            int nextHighlight = blockID;
            if (blockOptions.charAt(0)=='w'){
                int target_inserted = -1;
                // Character.getNumericValue turns the slot digit into an index, e.g. '0' gives 0.
                int index = Character.getNumericValue(blockOptions.charAt(2));
                boolean target_is_blank;
                // With no target the placed block is a fresh Blank, and the highlight goes to it
                // at the end.
                if (target_block==null){target_block=new Blank();target_block.setEnvironment(mEnvironment);target_is_blank=true;}
                else target_is_blank=target_block.getClass().equals(Blank.class);

                // Exponent slots are created first, matching the exponents-indices-parameters
                // order used everywhere else.
                for(int i=0;i<reqExponents;i++){
                    if(blockOptions.charAt(1)=='e' && index==i){ target_inserted=i; exponents.add(target_block); target_block.parentBlockID=blockID;}
                    else {Blank bl = new Blank();bl.setEnvironment(mEnvironment);bl.parentBlockID = blockID;exponents.add(bl);}
                    exponents.get(i).parentBlockID = blockID;
                }
                // Highlight moves to the slot right after the inserted target in the same list, if
                // there is one; otherwise it stays on this block.
                if(target_inserted!=-1){if(target_inserted+1<exponents.size()){nextHighlight=exponents.get(target_inserted+1).blockID;}target_inserted=-1;}
                for(int i=0;i<reqIndices;i++){
                    if(blockOptions.charAt(1)=='i' && index==i){ target_inserted=i; indices.add(target_block); target_block.parentBlockID=blockID;}
                    else {Blank bl = new Blank();bl.setEnvironment(mEnvironment);bl.parentBlockID = blockID;indices.add(bl);}
                    indices.get(i).parentBlockID = blockID;
                }
                if(target_inserted!=-1){if(target_inserted+1<indices.size()){nextHighlight=indices.get(target_inserted+1).blockID;}target_inserted=-1;}
                for(int i=0;i<reqParameters;i++){
                    if(blockOptions.charAt(1)=='p' && index==i){ target_inserted=i; parameters.add(target_block); target_block.parentBlockID=blockID;}
                    else {Blank bl = new Blank();bl.setEnvironment(mEnvironment);bl.parentBlockID = blockID;parameters.add(bl);}
                    parameters.get(i).parentBlockID = blockID;
                }
                if(target_inserted!=-1){if(target_inserted+1<parameters.size()){nextHighlight=parameters.get(target_inserted+1).blockID;}}
                // A Blank target needs input first, so it takes the highlight over any later slot.
                if(target_is_blank)nextHighlight=target_block.blockID;
            }
            else if(blockOptions.charAt(0) == 'd'){
                // ret only records whether the target was found; the highlight comes from
                // nextHighlight.
                int ret = DESTRUCTID;
                int index = 0;
                // Parameter slots are searched first; a match is replaced by a parented Blank in
                // the same environment.
                for(;index<parameters.size();index++){
                    if(parameters.get(index).equals(target_block)){
                        parameters.set(index,new Blank(mEnvironment,blockID));
                        if(index>0)ret=parameters.get(index-1).blockID;else ret=TOPLEVELID;
                    }
                }
                // Target not among the parameters: search the indices. When it was a parameter and
                // indices exist, the last index is highlighted and the method returns, e.g.
                // deleting x in Logbx moves to the base.
                if (ret==DESTRUCTID){
                    for(index=0;index<indices.size();index++){
                        if(indices.get(index).equals(target_block)){
                            indices.set(index,new Blank(mEnvironment,blockID));
                            if(index>0)ret=indices.get(index-1).blockID;else ret=TOPLEVELID;
                        }
                    }
                }
                else if(indices.size()>0){nextHighlight=indices.get(indices.size()-1).blockID;return nextHighlight;}
                // Not found yet: search the exponents. When it was found earlier and exponents
                // exist, the last exponent is highlighted.
                if (ret==DESTRUCTID){
                    for(index=0;index<exponents.size();index++){
                        if(exponents.get(index).equals(target_block)){
                            exponents.set(index,new Blank(mEnvironment,blockID));
                            if(index>0)ret=exponents.get(index-1).blockID;else ret=TOPLEVELID;
                        }
                    }
                }
                else if(exponents.size()>0) nextHighlight=exponents.get(exponents.size()-1).blockID;

            }
            return nextHighlight;
        }
        @Override
        public boolean replaceChildBlock(int last_block_ID, int new_block_ID){
            boolean ok = false;
            for(int i=0;i<parameters.size();i++){
                if(parameters.get(i).blockID == last_block_ID){
                    parameters.set(i,instances.getStrong(new_block_ID));
                    instances.getStrong(new_block_ID).parentBlockID = blockID;
                    ok = true;
                    break;
                }
            }
            if(!ok){
                for(int i=0;i<exponents.size();i++){
                    if(exponents.get(i).blockID == last_block_ID){
                        exponents.set(i,instances.getStrong(new_block_ID));
                        instances.getStrong(new_block_ID).parentBlockID = blockID;
                        ok = true;
                        break;
                    }
                }
            }
            if(!ok){
                for(int i=0;i<indices.size();i++){
                    if(indices.get(i).blockID == last_block_ID){
                        indices.set(i,instances.getStrong(new_block_ID));
                        instances.getStrong(new_block_ID).parentBlockID = blockID;
                        ok = true;
                        break;
                    }
                }
            }
            if(!ok) Log.e("debug : replaceChildBlock","Could not replace child block "+last_block_ID+" with block "+new_block_ID+" in "+this.getClass()+ " ID "+ blockID);
            return ok;
        }
        @Override
        public int nextBlock(int child_id, int direction){
            int index;
            int next;
            if(child_id==TOPLEVELID){
                if (exponents.size()>0) next = (direction==1)?(exponents.get(0).blockID):(exponents.get(exponents.size()-1).blockID);
                else if(indices.size()>0)next = (direction==1)?(indices.get(0).blockID):(indices.get(indices.size()-1).blockID);
                else if(parameters.size()>0)next = (direction==1)?(parameters.get(0).blockID):(parameters.get(parameters.size()-1).blockID);
                else next = super.nextBlock(blockID,direction);
            }
            else{
                // -1 stands for a child not found in the list searched.
                index=-1;
                // When parameters exist only they are searched, so a child found elsewhere keeps
                // index -1: moving right then goes to the first parameter and moving left climbs
                // to the parent.
                if(parameters.size()>0){
                    for(int i=0;i<parameters.size();i++){
                        if(parameters.get(i).blockID==child_id){index=i;break;}
                    }
                    // Steps within the parameters; going left from the first one enters the last
                    // index, else the last exponent, else the parent.
                    if((direction==1 && index<parameters.size()-1) || (direction==-1 && index>0 && index<parameters.size())) next=parameters.get(index+direction).blockID;
                    else if(direction==-1 && index==0) next=(indices.size()>0)?(indices.get(indices.size()-1).blockID):(exponents.size()>0?(exponents.get(exponents.size()-1).blockID):(super.nextBlock(blockID, direction)));
                    else next = super.nextBlock(blockID, direction);

                }
                else if(exponents.size()>0){
                    // Exponent branch runs only without parameters; the search stops one short, so
                    // an ID not found counts as the last exponent.
                    for(int i=0;i<exponents.size()-1;i++){
                        if(exponents.get(i).blockID==child_id){index=i;break;}
                    }
                    // Going right past the last exponent enters the first index, else the first
                    // parameter, else the parent.
                    if((direction==1 && index<exponents.size()-1) || (direction==-1 && index>0 && index<exponents.size())) next=exponents.get(index+direction).blockID;
                    else if(direction==1 && index==exponents.size()-1) next = (indices.size()>0)?(indices.get(0).blockID):((parameters.size()>0)?(parameters.get(0).blockID):(super.nextBlock(blockID, direction)));
                    else next = super.nextBlock(blockID, direction);
                }
                else if(indices.size()>0){
                    // Index branch runs only without parameters and exponents; past either end the
                    // cursor leaves the block.
                    for(int i=0;i<indices.size()-1;i++){
                        if(indices.get(i).blockID==child_id){index=i;break;}
                    }
                    if((direction==1 && index<indices.size()-1) || (direction==-1 && index>0 && index<indices.size())) next=indices.get(index+direction).blockID;
                    else if(direction==1 && index==indices.size()-1) next = (parameters.size()>0)?(parameters.get(0).blockID):(super.nextBlock(blockID, direction));
                    else if(direction==-1 && index==0) next = (exponents.size()>0)?(exponents.get(exponents.size()-1).blockID):(super.nextBlock(blockID, direction));
                    else next = super.nextBlock(blockID, direction);
                }
                else next=super.nextBlock(blockID, direction);
            }
            return next;
        }

        @Override
        public abstract Result compute(UnitsOptions uo);
        /**
         * Layout is name^(exponents)_(indices) (parameters), with list items separated by ", ".
         * Example: Logbx with base 2 and argument 8 prints "log_(2) (8.000)" given how its
         * children print.
         */
        @Override
        public String print(){
            String prt = name;

            if(exponents.size()>0)prt+="^(";
            for(int i=0;i<exponents.size();i++){
                prt+=exponents.get(i).print();
                if(i!=exponents.size()-1)prt+=", ";else prt+=")";
            }
            if(indices.size()>0)prt+="_(";
            for(int i=0;i<indices.size();i++){
                prt+=indices.get(i).print();
                if(i!=indices.size()-1)prt+=", ";else prt+=")";
            }
            if(parameters.size()>0){
                prt+=" (";
            }
            for(int i=0;i<parameters.size();i++){
                prt+=parameters.get(i).print();
                if(i!=parameters.size()-1)prt+=", ";else prt+=")";
            }
            return prt;
        }
        @Override
        public Bundle formulaStructure(){
            Bundle formula = super.formulaStructure();
            formula.putInt("subs",parameters.size()+exponents.size()+indices.size());
            int tot = 0;
            for(int i=0;i<exponents.size();i++){formula.putBundle("sub"+tot,exponents.get(i).formulaStructure());tot++;}
            for(int i=0;i<indices.size();i++){formula.putBundle("sub"+tot,indices.get(i).formulaStructure());tot++;}
            for(int i=0;i<parameters.size();i++){formula.putBundle("sub"+tot,parameters.get(i).formulaStructure());tot++;}
            formula.putInt("exponents",exponents.size());
            formula.putInt("indices",indices.size());
            formula.putInt("parameters",parameters.size());
            formula.putString("name", name);
            return formula;
        }
        @Override
        public void dereferenceRecursive(){
            for(int i=0;i<parameters.size();i++){
                parameters.get(i).dereferenceRecursive();
            }
            for(int i=0;i<exponents.size();i++){
                exponents.get(i).dereferenceRecursive();
            }
            for(int i=0;i<indices.size();i++){
                indices.get(i).dereferenceRecursive();
            }
            parameters.clear();exponents.clear();indices.clear();
            super.dereferenceRecursive();
        }
        @Override
        protected void checkTree(){
            for(MathBlock mb : parameters){
                if(mb.parentBlockID!=blockID)Log.e("debug : checkTree","parameter child of "+this.getClass().getSimpleName()+" "+mb.getClass().getSimpleName()+" ID="+mb.blockID+" does not have its parent block correctly set.");
                mb.checkTree();
            }
            for(MathBlock mb : indices){
                if(mb.parentBlockID!=blockID)Log.e("debug : checkTree","indice child of "+this.getClass().getSimpleName()+" "+mb.getClass().getSimpleName()+" ID="+mb.blockID+" does not have its parent block correctly set.");
                mb.checkTree();
            }
            for(MathBlock mb : exponents){
                if(mb.parentBlockID!=blockID)Log.e("debug : checkTree","exponent child of "+this.getClass().getSimpleName()+" "+mb.getClass().getSimpleName()+" ID="+mb.blockID+" does not have its parent block correctly set.");
                mb.checkTree();
            }
        }
    }
    /**
     * Operator with exactly two children: sub0 and sub1 are base and exponent for Power, radicand
     * and degree for Root, numerator and denominator for Fraction, and value and label for Indice.
     */
    public abstract static class ExOp2Sub extends MathBlock {
        protected MathBlock sub0=null;
        protected MathBlock sub1=null;

        @Override
        public void fill(Bundle formulaStructure) throws Exception{
            super.fill(formulaStructure);
            formulaStructure.getInt("subs");
            sub0 = createRecursive(blockID, formulaStructure.getBundle("sub0"), mEnvironment);
            sub1 = createRecursive(blockID, formulaStructure.getBundle("sub1"), mEnvironment);
        }
        @Override
        public int alterWithOptions(String blockOptions, MathBlock target_block, MathBlock insert_block){
            int result = blockID;
            MathBlock newy = null;

            if (blockOptions.charAt(0) == 'w'){
                if(target_block==null)target_block=new Blank();
                // A literal needs at least four chars: "wnv2" yields the value 2, "wnv-2" the
                // value 2 flagged negative, and "wnc<name>" a constant block.
                if(blockOptions.length()>3){
                    if(blockOptions.charAt(2)=='v'){
                        if(blockOptions.charAt(3)=='-'){
                            newy = Value.newValueBlock(blockOptions.substring(4,blockOptions.length()));
                            newy.negative = true;
                        }
                        else newy = Value.newValueBlock(blockOptions.substring(3,blockOptions.length()));
                    }
                    else if(blockOptions.charAt(2)=='c'){
                        newy = new VariableOrConstant(blockOptions.substring(3,blockOptions.length()), VariableOrConstant.KIND_CONSTANT);
                    }
                }
                // Without a literal the other child is a Blank waiting for input.
                if (newy == null) newy = new Blank();

                // Example: wrapping x in a Power with "wnv2" gives x^2 and highlights the 2; if x
                // was a Blank it keeps the highlight instead.
                if(blockOptions.charAt(1)=='n'){
                    sub0 = target_block;sub0.parentBlockID=blockID;
                    sub1 = newy;sub1.setEnvironment(mEnvironment);sub1.parentBlockID=blockID;
                    result=sub0.getClass().equals(Blank.class)?sub0.blockID:sub1.blockID;
                }
                else if(blockOptions.charAt(1)=='d'){
                    // "wd" puts the target in the second slot, e.g. below the fraction bar.
                    sub1 = target_block;sub1.parentBlockID=blockID;
                    sub0 = newy;sub0.setEnvironment(mEnvironment);sub0.parentBlockID=blockID;
                    result=sub1.getClass().equals(Blank.class)?sub1.blockID:sub0.blockID;
                }
            }
            else if(blockOptions.charAt(0) == 'd'){
                // Removing the first child leaves a Blank in its slot and highlights this block.
                if(target_block.blockID == sub0.blockID){
                    // removed
                    sub0.dereferenceRecursive();
                    sub0 = new Blank();
                    sub0.setEnvironment(mEnvironment);sub0.parentBlockID = blockID;
                    result =blockID;
                }
                else if(target_block.blockID == sub1.blockID){
                    // removed
                    sub1.dereferenceRecursive();
                    // Removing the second child asks the caller to replace this block with sub0,
                    // e.g. deleting the exponent of x^2 leaves x.
                    result = DESTRUCTANDRECOVERID;
                }
            }
            else if (blockOptions.charAt(0) == 'c'){
                // A non-Blank or missing target is replaced by a fresh Blank for the "c" form.
                if(target_block==null || target_block.getClass() != Blank.class)target_block=new Blank();
                // Needs at least three chars; the third picks a value 'v' or a constant 'c',
                // anything else gives a Blank.
                if(blockOptions.charAt(2)=='v') newy = Value.newValueBlock(blockOptions.substring(3,blockOptions.length()));
                else if(blockOptions.charAt(2)=='c') newy = new VariableOrConstant(blockOptions.substring(3,blockOptions.length()), VariableOrConstant.KIND_CONSTANT);
                else newy=new Blank();
                newy.setEnvironment(mEnvironment);
                newy.parentBlockID=blockID;
                // "cn" puts the literal first and highlights the Blank second slot; "cd" puts it
                // second, highlighting it only when it is a Blank.
                if(blockOptions.charAt(1)=='n'){
                    sub0 = newy;
                    sub1 = target_block;sub1.setEnvironment(mEnvironment);sub1.parentBlockID=blockID;
                    result=sub1.blockID;
                }
                else if(blockOptions.charAt(1)=='d'){
                    sub1 = newy;
                    sub0 = target_block;sub0.setEnvironment(mEnvironment);sub0.parentBlockID=blockID;
                    result=sub1.getClass().equals(Blank.class)?sub1.blockID:sub0.blockID;
                }
            }
            return result;
        }
        @Override
        public boolean replaceChildBlock(int last_block_ID, int new_block_ID){
            boolean ok = true;
            if(sub0.blockID == last_block_ID){sub0 = instances.getStrong(new_block_ID);instances.getStrong(new_block_ID).parentBlockID = blockID;}
            else if(sub1.blockID == last_block_ID){sub1 = instances.getStrong(new_block_ID);instances.getStrong(new_block_ID).parentBlockID = blockID;}
            else {ok = false;Log.e("debug : replaceChildBlock","Could not replace child block "+last_block_ID+" with block "+new_block_ID+" in "+this.getClass()+ " ID "+ blockID);}
            return ok;
        }
        @Override
        public int nextBlock(int child_id, int direction){
            return (child_id==TOPLEVELID)?((direction==1)?(sub0.blockID):(sub1.blockID)):((sub0.blockID==child_id&&direction==1)?(sub1.blockID):((sub1.blockID==child_id&&direction==-1)?(sub0.blockID):(super.nextBlock(blockID, direction))));
        }

        @Override
        public Bundle formulaStructure(){
            // Always two children, saved under the fixed keys fill reads.
            Bundle formula = super.formulaStructure();
            formula.putInt("subs", 2);
            formula.putBundle("sub0", sub0.formulaStructure());
            formula.putBundle("sub1", sub1.formulaStructure());
            return formula;
        }
        @Override
        public void dereferenceRecursive(){
            // Both children leave the registry before this block.
            sub0.dereferenceRecursive();
            sub1.dereferenceRecursive();
            super.dereferenceRecursive();
        }
        @Override
        protected void checkTree(){
            if(sub0.parentBlockID!=blockID){Log.e("debug : checkTree","child 0 of ExOp2Sub "+sub0.getClass().getSimpleName()+" ID="+sub0.blockID+" does not have its parent block correctly set.");sub0.checkTree();}
            if(sub1.parentBlockID!=blockID){Log.e("debug : checkTree","child 1 of ExOp2Sub("+this.getClass().getSimpleName()+") "+sub1.getClass().getSimpleName()+" ID="+sub1.blockID+" does not have its parent block correctly set.");sub1.checkTree();}
        }
    }
    /**
     * Operator with a single child, used by Absolute and Factorial.
     */
    public abstract static class ExOp1Sub extends MathBlock {
        MathBlock sub0;

        @Override
        public void fill(Bundle formulaStructure) throws Exception{
            super.fill(formulaStructure);
            // The child is rebuilt from "sub0" with this block as parent.
            sub0 = createRecursive(blockID, formulaStructure.getBundle("sub0"), mEnvironment);
        }
        @Override
        public boolean replaceChildBlock(int last_block_ID, int new_block_ID){
            // The replacement is fetched from the registry and adopted only if sub0 held
            // last_block_ID.
            MathBlock mb = instances.getStrong(new_block_ID);
            boolean ok = false;
            if(sub0.blockID == last_block_ID){
                sub0 = mb;
                mb.parentBlockID = blockID;
                ok = true;
            }
            return ok;
        }
        @Override
        public int nextBlock(int child_id, int direction){
            // Entering from outside lands on the child; any move from the child leaves this block.
            return (child_id==TOPLEVELID)?(sub0.blockID):(super.nextBlock(blockID, direction));
        }
        @Override
        public Bundle formulaStructure(){
            Bundle form = super.formulaStructure();
            form.putInt("subs", 1);
            form.putBundle("sub0", sub0.formulaStructure());
            return form;
        }
        @Override
        public int alterWithOptions(String blockOptions, MathBlock target_block, MathBlock insert_block){
            int nextHighlight = blockID;
            if(blockOptions.charAt(0) == 'w'){
                sub0 = (target_block==null)?(new Blank()):(target_block);
                sub0.parentBlockID = blockID;
                nextHighlight = sub0.getClass().equals(Blank.class)?sub0.blockID:blockID;
            }
            else if(blockOptions.charAt(0) == 'd' && target_block.blockID == sub0.blockID){
                // removed
                sub0.dereferenceRecursive();
                // The emptied slot keeps the operator in place, so deleting inside |x| leaves | ?
                // |.
                sub0 = new Blank();
                sub0.setEnvironment(mEnvironment);sub0.parentBlockID = blockID;
                nextHighlight = sub0.blockID;
            }
            return nextHighlight;
        }
        @Override
        public void dereferenceRecursive(){
            sub0.dereferenceRecursive();
            super.dereferenceRecursive();
        }
        @Override
        protected void checkTree(){
            if(sub0.parentBlockID!=blockID){Log.e("debug : checkTree","child 0 of ExOp2Sub "+sub0.getClass().getSimpleName()+" ID="+sub0.blockID+" does not have its parent block correctly set.");sub0.checkTree();}
        }
    }
    public static class Power extends ExOp2Sub {
        public static final String classname = baseclassname+"$Power";
        @Override
        public Result compute(UnitsOptions uo){
            Result ret;
            if (sub0 !=null && sub1 !=null) {
                Result ansn = sub0.compute(uo);
                ansn.checkNoUnits();
                Result ansd = sub1.compute(uo);
                ansd.checkNoUnits();
                ret = Result.MergeError(ansn,ansd);
                // Example: 2^3 = 8. A negative base with a fractional exponent yields the
                // principal complex value, e.g. (−8)^(1/3) ≈ 1 + 1.732i.
                ret.value = ansn.value.pow(ansd.value);
            }
            else {
                ret = new Result();
                ret.errors.append(blockID,Error.MISSING_CHILD_BLOCKS);
            }
            applyGeneralComputeModifiers(ret);
            return ret;
        }

        @Override
        public String print(){
            String out = "";
            // Parenthesises both sides, e.g. "(x)^(2.000)".
            if ( sub0 !=null && sub1 !=null) out = "(" + sub0.print() + ")^(" + sub1.print() + ")";
            return out;
        }

        @Override
        public Bundle formulaStructure(){
            Bundle formula = super.formulaStructure();
            formula.putSerializable("type", Power.class);
            return formula;
        }
    }
    public static class Root extends ExOp2Sub {
        public static final String classname = baseclassname+"$Root";
        @Override
        public Result compute(UnitsOptions uo){
            Result ret;
            if (sub0 !=null && sub1 !=null) {
                Result ansn = sub0.compute(uo);
                ansn.checkNoUnits();
                Result ansd = sub1.compute(uo);
                ansd.checkNoUnits();
                ret = Result.MergeError(ansn,ansd);
                if(!ansd.value.equals(Complex.ZERO)) {
                    // The general root is the radicand to the power 1/degree, e.g. degree 3 and
                    // radicand 27 give 27^(1/3) = 3.
                    ret.value= ansn.value.pow(Complex.ONE.divide(ansd.value));
                    // The real-only adjustments apply only when both radicand and degree have no
                    // imaginary part.
                    if(ansn.value.getImaginary()==0.0 && ansd.value.getImaginary()==0.0){
                        // For real inputs and a positive odd integer degree, the principal root is
                        // replaced by the real root carrying the radicand's sign: the cube root of
                        // −8 becomes −2. For an even degree the principal root is taken of the
                        // radicand with a +0 imaginary part, as a negated value carries −0, which
                        // turns the root over: √−4 is 2i.
                        if ((ansd.value.getReal() % 1) == 0)
                            if ((ansd.value.getReal() % 2) == 1)
                                ret.value = new Complex(FastMath.signum(ansn.value.getReal())*(ret.value.abs()),0.0);
                            else
                            if (ansn.value.getReal() < 0.0)
                                ret.value = new Complex(ansn.value.getReal(), 0.0).pow(Complex.ONE.divide(ansd.value));
                    }
                }
                else ret.errors.append(blockID,Error.ZERO_ROOT);
            }
            else {
                ret = new Result();
                ret.errors.append(blockID,Error.MISSING_CHILD_BLOCKS);
            }
            applyGeneralComputeModifiers(ret);
            return ret;
        }

        @Override
        public String print(){
            String out = "";
            // Degree first, then radicand: "(3.000)√(27.000)".
            if ( sub0 !=null && sub1 !=null) out = "(" + sub1.print() + ")√" + "(" + sub0.print() + ")";
            return out;
        }

        @Override
        public Bundle formulaStructure(){
            Bundle formula = super.formulaStructure();
            formula.putSerializable("type", Root.class);
            return formula;
        }
    }
    public static class Absolute extends ExOp1Sub{
        public static final String classname = baseclassname+"$Absolute";
        @Override
        public Result compute(UnitsOptions uo){
            Result ans = sub0.compute(uo);
            ans.value=new Complex(ans.value.abs(),0.0);
            applyGeneralComputeModifiers(ans);
            return ans;
        }

        @Override
        public String print(){
            // Prints as "|x|".
            return "|" + sub0.print() + "|";
        }

        @Override
        public Bundle formulaStructure(){
            Bundle formula = super.formulaStructure();
            formula.putSerializable("type",Absolute.class);
            return formula;
        }
    }
    public static class Indice extends ExOp2Sub{
        public static final String classname = baseclassname+"$Indice";
        @Override
        public Result compute(UnitsOptions uo){
            Result ans;
            if(sub0!=null) ans = sub0.compute(uo);
            else {
                ans=new Result();
                ans.errors.append(blockID,Error.MISSING_CHILD_BLOCKS);
            }
            applyGeneralComputeModifiers(ans);
            return ans;
        }

        @Override
        public String print(){
            String out = "";
            // Prints value and label, e.g. "(x)_(1.000)".
            if(sub0!=null && sub1!=null)out = "("+sub0.print()+")_("+sub1.print()+")";
            return out;
        }

        @Override
        public Bundle formulaStructure(){
            Bundle formula = super.formulaStructure();
            formula.putSerializable("type",Indice.class);
            return formula;
        }
    }
    public static class Factorial extends ExOp1Sub{
        public static final String classname = baseclassname+"$Factorial";
        @Override
        public Result compute(UnitsOptions uo){
            Result ans = sub0.compute(uo);
            ans.checkNoUnits();
            if(ans.value.getImaginary()!=0.0)ans.errors.append(blockID,Error.COMPLEX_VALUE_IGNORED);
            ans.value=new Complex(Gamma.gamma(ans.value.getReal()+1.0),0.0);
            applyGeneralComputeModifiers(ans);
            return ans;
        }

        @Override
        public String print(){
            // Postfix form, e.g. "x!".
            return sub0.print()+"!";
        }

        @Override
        public Bundle formulaStructure(){
            Bundle formula = super.formulaStructure();
            formula.putSerializable("type", Factorial.class);
            return formula;
        }
    }
    public static class Fraction extends ExOp2Sub{
        public static final String classname = baseclassname+"$Fraction";
        @Override
        public Result compute(UnitsOptions uo){
            Result ans;
            if (sub0 !=null && sub1 !=null) {
                Result ansn = sub0.compute(uo);
                Result ansd = sub1.compute(uo);
                // MergeError gives a NaN Result holding both sides' errors; its value is set only
                // when division happens.
                ans = Result.MergeError(ansn, ansd);
                Result.MatchUnits(ansn,ansd);
                if (!ansd.value.equals(Complex.ZERO)) ans.value = ansn.value.divide(ansd.value);
                else ans.errors.append(blockID, Error.DIVIDE_BY_0);
            } else {
                ans = new Result();
                ans.errors.append(blockID,Error.MISSING_CHILD_BLOCKS);
            }
            applyGeneralComputeModifiers(ans);
            return ans;
        }

        @Override
        public String print(){
            String out = "";
            // Prints "(a)/(b)".
            if ( sub0 !=null && sub1 !=null) out = "("+sub0.print()+")/("+sub1.print()+")";
            return out;
        }

        @Override
        public Bundle formulaStructure(){
            Bundle formula = super.formulaStructure();
            formula.putSerializable("type", Fraction.class);
            return formula;
        }
    }
    /**
     * Named value whose kind decides where compute looks it up. compute may rewrite kind, so a
     * name typed without a kind becomes a variable or constant once it resolves.
     */
    public static class VariableOrConstant extends MathBlock{
        public static final String classname = baseclassname+"$VariableOrConstant";
        /**
         * Kind codes, compared by probeVariables on saved Bundles; only KIND_VARIABLE names become
         * function parameters.
         */
        public static final int KIND_VARIABLE=999;
        public static final int KIND_CONSTANT=1000;
        public static final int KIND_UNDEFINED=1001;
        String name;
        int kind;

        /**
         * No-argument constructor for reflective creation by createRecursive and createBlock.
         */
        public VariableOrConstant(){}
        public VariableOrConstant(String n, int k){this.name=n;kind=k;}

        @Override
        public void fill(Bundle formulaStructure) throws Exception{
            super.fill(formulaStructure);
            name = formulaStructure.getString("var_name");
            kind = formulaStructure.getInt("kind");
        }
        @Override
        public int alterWithOptions(String blockOptions, MathBlock target_block, MathBlock insert_block){
            if(blockOptions.charAt(0) == 'c')kind = KIND_CONSTANT;
            else if(blockOptions.charAt(0) == 'v')kind = KIND_VARIABLE;
            else kind = KIND_UNDEFINED;
            name = blockOptions.substring(1);
            return blockID;
        }

        @Override
        public Result compute(UnitsOptions uo){
            Result ans = null;
            switch(kind){
                case KIND_VARIABLE:
                    // Result(ResultFormat) copies value and unit into a new object, so the
                    // negation applied later does not alter the environment's stored value.
                    ans=new Result(mEnvironment.lookupVariable(name));
                    if(ans.undefined()){
                        kind = KIND_UNDEFINED;
                        ans.errors.append(blockID,Error.UNDEFINED_VARIABLE);
                    }
                    break;
                case KIND_CONSTANT:
                    // Constants come from a static table on MathSpace and do not depend on this
                    // block's environment.
                    ans=new Result(MathSpace.lookupConstant(name));
                    if(ans.undefined()){
                        kind = KIND_UNDEFINED;
                        ans.errors.append(blockID,Error.UNDEFINED_VARIABLE);
                    }
                    break;
                // Undefined kind tries the environment's variables first, then the constants, and
                // records whichever matched.
                default:
                    // Without an environment ans stays null.
                    if(mEnvironment != null){
                        ans=new Result(mEnvironment.lookupVariable(name));
                        if(ans.undefined()){
                            ans = new Result(MathSpace.lookupConstant(name));
                            if(ans.undefined()){
                                kind = KIND_UNDEFINED;
                                ans.errors.append(blockID,Error.UNDEFINED_VARIABLE);
                            }
                            else kind = KIND_CONSTANT;
                        }
                        else kind = KIND_VARIABLE;
                    }
            }
            applyGeneralComputeModifiers(ans);
            return ans;
        }

        @Override
        public String print(){
            // Prints the bare name.
            return name;
        }

        @Override
        public Bundle formulaStructure(){
            // Saves name and kind under the keys probeVariables also reads.
            Bundle b = super.formulaStructure();
            b.putSerializable("type",VariableOrConstant.class);
            b.putString("var_name",name);
            b.putInt("kind",kind);
            return b;
        }
    }
    /**
     * Label of a plain equation line, usually named "eq_" plus its reference number.
     */
    public static class EquationDesignation extends Designation {
        public static final String classname = baseclassname+"$EquationDesignation";
        /**
         * Reflective creation, as in alterBlock DEFINE, starts from "no_name".
         */
        public EquationDesignation(){kind=Kind.Equation;eqName="no_name";}
        public EquationDesignation(String name){kind=Kind.Equation;eqName=name;}

        public String eqName;

        @Override
        public void fill(Bundle formulaStructure) throws Exception{
            super.fill(formulaStructure);
            eqName = formulaStructure.getString("eq_name");
        }

        @Override
        public Result compute(UnitsOptions uo){
            return null;
        }

        @Override
        public String print(){
            // Prints "eq_3 = " for a line named eq_3.
            return eqName+" = ";
        }

        @Override
        public Bundle formulaStructure(){
            Bundle b = super.formulaStructure();
            b.putSerializable("type",EquationDesignation.class);
            b.putString("eq_name", eqName);
            return b;
        }

        @Override
        public String getDesignation(){
            return eqName;
        }
    }

    /**
     * ResultFormat plus errors keyed by block ID, which lets the editor mark the block at fault; a
     * SparseArray holds one error per key.
     */
    public static class Result extends ResultFormat{
        /* constructors */
        public Result(){}
        /**
         * Copies value and unit from another result, as used for environment lookups.
         */
        public Result(ResultFormat rf){super(rf);}

        SparseArray<Error> errors = new SparseArray<>();

        /**
         * Returns a new Result with NaN value and NONE unit that holds the errors of all inputs;
         * callers fill in the value afterwards.
         */
        public static Result MergeError(Result... ress){
            Result fres = new Result();
            for(Result res : ress){
                // Keys are block IDs, so an error from the same block appearing in two inputs is
                // stored once.
                for(int i=0;i<res.errors.size();i++){
                    fres.errors.append(res.errors.keyAt(i),res.errors.valueAt(i));
                }
            }
            return fres;
        }
        /**
         * Converts, in place, whichever operand lacks degrees when the other has them. Equal
         * units, or a complex operand that convertToDegrees refuses, leave things as they are.
         */
        public static void MatchUnits(Result res1,Result res2){
            if(res1.unit != res2.unit){
                if(res1.unit == Units.DEGREES)res2.convertToDegrees();
                else if (res2.unit == Units.DEGREES)res1.convertToDegrees();
            }
        }
    }
    /**
     * Complex value with a unit code; Parcelable so answers can be saved inside Bundles.
     */
    public static class ResultFormat implements Parcelable{
        /* data */
        int unit = Units.NONE;
        /**
         * Complex numbers from Commons Math are immutable, so copying this reference shares no
         * mutable state.
         */
        Complex value;

        /* constructors */
        public ResultFormat(){value=Complex.NaN;}
        public ResultFormat(double real){value=new Complex(real,0d);}
        public ResultFormat(ResultFormat rf){value=rf.value;unit=rf.unit;}
        public ResultFormat(Complex c){value=c;}

        /**
         * Shared NaN instance used as the initial answer of ResultValue.
         */
        public static final ResultFormat NaN = new ResultFormat();

        /* methods */

        public Error checkNoUnits(){
            switch(unit){
                case Units.DEGREES:value=value.multiply(Math.PI / 180);break; // degrees to radians
                default:
            }
            unit=Units.NONE;
            return null;
        }
        /**
         * Converts a real value not already in degrees by 180/π, so π becomes 180, and reports
         * whether it converted; complex values and values already in degrees are left unchanged.
         */
        public boolean convertToDegrees(){
            boolean ok = false;
            if(unit!=Units.DEGREES && value.getImaginary() == 0) {unit=Units.DEGREES;value=value.multiply(180 / Math.PI);ok=true;} // radians to degrees
            return ok;
        }
        /**
         * Undefined when Complex.isNaN holds, that is when either part is NaN.
         */
        public boolean undefined(){
            return value.isNaN();
        }

        @Override
        public int describeContents(){return 0;}

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Written as real, imaginary, unit; the Parcel constructor reads the same order.
            dest.writeDouble(value.getReal());
            dest.writeDouble(value.getImaginary());
            dest.writeInt(unit);
        }

        public static final Creator<ResultFormat> CREATOR = new Creator<ResultFormat>() {
            @Override
            public ResultFormat createFromParcel(Parcel in) {
                return new ResultFormat(in);
            }

            @Override
            public ResultFormat[] newArray(int size) {
                return new ResultFormat[size];
            }
        };
        private ResultFormat(Parcel in){
            value = new Complex(in.readDouble(), in.readDouble());
            unit = in.readInt();
        }
    }
    /**
     * Unit codes stored in ResultFormat.unit and Value.unit.
     */
    public static class Units{
        public static final int NONE = 700;
        public static final int DEGREES = 701;
    }
    public static class UnitsOptions{
        /**
         * When true, inverse trigonometric functions answer in degrees and TopLevel keeps degree
         * answers in degrees.
         */
        public boolean tryOutputDegrees=false;

        /**
         * Follows the app's degree display setting.
         */
        public static UnitsOptions fromSettings(){UnitsOptions uo=new UnitsOptions();uo.tryOutputDegrees=SettingsActivity.display_degrees;return uo;}
        public static UnitsOptions localOptions(boolean disp_deg){UnitsOptions uo=new UnitsOptions();uo.tryOutputDegrees=disp_deg;return uo;}
        /**
         * Degree output off, as used for UserFunc's provisional bindings.
         */
        public static UnitsOptions defaultOptions(){UnitsOptions uo=new UnitsOptions();return uo;}
    }
    /**
     * Empty slot awaiting input; it computes to NaN with BLANK_BLOCK, and the negation step is
     * skipped.
     */
    public static class Blank extends MathBlock {
        public static final String classname = baseclassname+"$Blank";
        public Blank(){}
        /**
         * Lets a parent create a Blank already linked to it and its environment in one step.
         */
        public Blank(MathSpace env, int parentID){mEnvironment=env;parentBlockID=parentID;}

        @Override
        public void fill(Bundle formulaStructure) throws Exception{
            super.fill(formulaStructure);
        }

        @Override
        public Result compute(UnitsOptions uo){
            Result ans= new Result();
            ans.errors.append(blockID,Error.BLANK_BLOCK);
            return ans;
        }

        @Override
        public String print(){
            return " ? ";
        }

        @Override
        public Bundle formulaStructure(){
            Bundle formula = super.formulaStructure();
            formula.putSerializable("type",Blank.class);
            // Saved with zero children so probeVariables treats it as a leaf.
            formula.putInt("subs", 0);

            return formula;
        }
    }

    /**
     * Error codes attached to block IDs in Result.errors.
     */
    public enum Error{
        BLANK_BLOCK,
        MISSING_CHILD_BLOCKS,
        UNDEFINED_VARIABLE,
        UNDEFINED_EQUATION,
        NAN_VALUE,
        DIVIDE_BY_0,
        ZERO_ROOT,
        USER_FUNC_INTERNAL,
        USER_FUNC_IN_FUNC,
        COMPLEX_VALUE_IGNORED
    }

    /**
     * Rebuilds a block from its Bundle: the saved ID is imposed, the class under "type" is
     * instantiated through its no-argument constructor, parent and environment are set, and fill
     * restores content. The ID must be imposed just before newInstance, because fill recurses into
     * children and each recursion overwrites setNextBlockCreatedToID.
     */
    public static MathBlock createRecursive(int parentID, Bundle formulaStructure, MathSpace env) throws Exception{
        setNextBlockCreatedToID =  formulaStructure.getInt("blockID");
        // Class.newInstance needs an accessible no-argument constructor, which every block class
        // that is saved declares or inherits.
        MathBlock f = ((Class<? extends MathBlock>)formulaStructure.getSerializable("type")).newInstance();
        f.parentBlockID=parentID;
        // The environment must be in place before fill, because UserFunc.fill looks its definition
        // up through it.
        f.setEnvironment(env);
        f.fill(formulaStructure);
        return f;
    }
    /**
     * Blocks without edit options ignore the request and keep their own ID highlighted.
     */
    public int alterWithOptions(String blockOptions, MathBlock target_block, MathBlock insert_block){
        Log.d("debug : alterWithOptions",this.getClass()+" "+blockOptions);
        return blockID;
    }
    /**
     * Leaf blocks have no children to replace.
     */
    public boolean replaceChildBlock(int last_block_ID, int new_block_ID){
        return false;
    }
    /**
     * Moves past this block by asking the parent for its next child after this block's ID;
     * child_id is not used here. At a root, TOPLEVELID is returned.
     */
    public int nextBlock(int child_id, int direction){
        return (parentBlockID!=TOPLEVELID)?instances.getStrong(parentBlockID).nextBlock(blockID,direction):TOPLEVELID;
    }


    /**
     * Creates a block from its class name, applies the options with an optional target, and
     * records the highlight from those options plus the new block's ID in the static fields for
     * the caller.
     */
    public static MathBlock createBlock(String classpath, String classoptions, MathSpace env, MathBlock eventual_target) throws ClassNotFoundException, InstantiationException, IllegalAccessException{
        Class newClass= Class.forName(classpath);
        MathBlock born = ((MathBlock) newClass.newInstance());
        born.parentBlockID=TOPLEVELID;
        born.setEnvironment(env);
        savedNextHighlightID = born.alterWithOptions(classoptions, eventual_target,null);
        savedNextHighlightForBlock = born.blockID;
        return born;
    }
    /**
     * Produces a free-standing block from a registered one. A variable label becomes a variable
     * reference and a function label a UserFunc call; a result is rebuilt as a formula in its
     * display notation. An inner block is detached (copy false) or deep-copied (copy true), and a
     * TopLevel is copied whole. Unknown IDs and other roots give null.
     */
    public static MathBlock extractBlock(int id, MathSpace env, boolean copy){
        MathBlock target = instances.getStrong(id);
        MathBlock complex;
        if (target!=null){
            if (target.getClass() == VariableDesignation.class){
                VariableDesignation vd = (VariableDesignation) target;
                complex = new VariableOrConstant(vd.getDesignation(), VariableOrConstant.KIND_VARIABLE);
                complex.setEnvironment(env);
                return complex;
            }
            else if (target.getClass() == FunctionDesignation.class){
                FunctionDesignation fd = (FunctionDesignation) target;
                complex = new UserFunc(fd.getDesignation(), env);
                return complex;
            }
            else if (target.getClass() == ResultValue.class) { // copy of a result as a formula
                ResultValue rv = (ResultValue) target;
                // The notation list holds the real part at position 0 and the imaginary part at 1,
                // each as mantissa, optional base and exponent, and sign.
                List<ConversionUtility.NotationConversion> ncl = ConversionUtility.applyNotation(rv.value, rv.computeMode);
                complex = null;
                MathBlock real = null;
                boolean realNull = false;
                for(int i=0;i<2;i++){ // real part, then imaginary part
                    ConversionUtility.NotationConversion nc = ncl.get(i);

                    // When both mantissas are zero the real part is skipped, and the imaginary
                    // step below then returns real, which is still null.
                    if(i%2==0 && nc.mantissa==0 && ncl.get(i+1).mantissa==0)continue;
                    // A zero or NaN imaginary part leaves just the real part as the result.
                    if(i%2==1 && (nc.mantissa==0 ||Double.isNaN(nc.mantissa))){complex = real;continue;}

                    MathBlock mb;
                    ConversionUtility.FractionConversion fc = null;
                    // Fractions are tried only when the answer is shown as a fraction; a null
                    // conversion falls back to a decimal literal.
                    if(rv.computeAsFraction)fc=ConversionUtility.convertToFraction(nc.mantissa);
                    if(fc!=null){
                        Fraction frac = new Fraction();
                        frac.setEnvironment(env);
                        Value num = Value.newValueBlock(ConversionUtility.valToDigitsChain(fc.numerator, 0));
                        num.setEnvironment(env);
                        num.parentBlockID = frac.blockID;
                        frac.sub0 = num;
                        Value den = Value.newValueBlock(ConversionUtility.valToDigitsChain(fc.denominator, 0));
                        den.setEnvironment(env);
                        den.parentBlockID = frac.blockID;
                        frac.sub1 = den;
                        mb = frac;
                    }
                    else{
                        mb = Value.newValueBlock(ConversionUtility.valToDigitsChain(nc.mantissa,rv.giveDecimals));
                        mb.setEnvironment(env);
                        ((Value)mb).unit=rv.value.unit;
                    }

                    // Power notation becomes mantissa × base^exponent: a MultDiv holding the
                    // mantissa block and a Power of two literals, e.g. 1.5 × 10^3.
                    if (nc.usePowerNotation){
                        MultDiv muldiv;
                        muldiv = new MultDiv();
                        muldiv.setEnvironment(env);
                        mb.parentBlockID = muldiv.blockID;
                        Power pow = new Power();
                        pow.setEnvironment(env);
                        Value val;
                        val = Value.newValueBlock(ConversionUtility.valToDigitsChain(nc.base, 0));
                        val.setEnvironment(env);
                        val.parentBlockID = pow.blockID;
                        pow.sub0 = val;
                        val = Value.newValueBlock(ConversionUtility.valToDigitsChain(nc.exponent, 0));
                        val.setEnvironment(env);
                        val.parentBlockID = pow.blockID;
                        pow.sub1 = val;
                        // Seeds the empty MultDiv with the mantissa and inserts the Power after
                        // it.
                        muldiv.alterWithOptions("*", mb, pow); // append to mul
                        mb = muldiv;
                    }

                    // Magnitudes are stored as literals and the sign goes on the block's negative
                    // flag.
                    mb.negative = nc.negative;

                    // The real part is kept for the imaginary step; realNull records a zero real
                    // part.
                    if(i%2==0){
                        real = mb;
                        realNull = nc.mantissa==0;
                    }
                    else{
                        // Imaginary part is built as the constant i times the magnitude block.
                        MultDiv imagd = new MultDiv();
                        imagd.alterWithOptions("*", new VariableOrConstant("i", VariableOrConstant.KIND_CONSTANT), mb);
                        mb.parentBlockID = imagd.blockID;
                        // With a zero real part the result is just the imaginary product.
                        if(realNull)complex = imagd;
                        else{
                            complex = new AddSub();

                            real.parentBlockID=complex.blockID;
                            imagd.parentBlockID = complex.blockID;
                            // A negative imaginary part becomes a subtraction, e.g. 3 − 2i, so the
                            // flag is cleared to avoid negating twice.
                            if(mb.negative){
                                complex.alterWithOptions("-",real,imagd);
                                mb.negative=false;
                            }
                            else complex.alterWithOptions("+",real,imagd);
                        }
                    }
                }

                return complex;
            }

            // if target block not root of hierarchy
            else if (target.parentBlockID!=TOPLEVELID) {
                // Detaching puts a Blank in the parent's slot and returns the target itself, which
                // still carries its old parentBlockID.
                if(!copy){
                    Blank bl = new Blank();bl.parentBlockID=target.parentBlockID;bl.setEnvironment(env);
                    instances.getStrong(target.parentBlockID).replaceChildBlock(target.blockID, bl.blockID);
                    complex=target;
                }
                else{
                    // Copying goes through the Bundle form and rebuilds it as a root; IDs held by
                    // the original are refused, so the copy gets fresh IDs.
                    Bundle struct = getFormulaStructure(target.blockID);
                    try {
                        complex=createRecursive(TOPLEVELID,struct,env);
                    } catch (Exception e) {
                        Log.e("debug : MathBlock extractBlock","copy through formula structure failed.");
                        e.printStackTrace();
                        return null;
                    }
                }
                return complex;
            }
            else if(target.getClass()==TopLevel.class){
                TopLevel topLevel = (TopLevel) target;
                try {
                    // A line is copied from its designation and formula Bundles, drawing a new
                    // equation number.
                    complex = TopLevel.copyBlockHierarchy(topLevel.designation.formulaStructure(), topLevel.formula.formulaStructure(), env);
                } catch (Exception e) {
                    Log.e("debug : MathBlock extractBlock", "copy of TopLevel through formula structure failed.");
                    e.printStackTrace();
                    return null;
                }
                return complex;

            }
        }
        return null;
    }

    /**
     * Places a detached block at a target. A Blank target is always replaced. REPLACE puts the
     * dropped block in the target's slot. MULTIPLY joins it to an unlocked parent MultDiv, else to
     * the target when it is an unlocked MultDiv, else wraps both in a new MultDiv. Other methods
     * do nothing.
     */
    public static void dropBlock(int target_block, int drop_block, int alter_method){
        MathBlock target = instances.getStrong(target_block);
        MathBlock drop = instances.getStrong(drop_block);

        if(MathBlock.getBlockClass(target_block) == Blank.class)alter_method=AlterMethod.REPLACE;
        switch(alter_method){
            case AlterMethod.REPLACE:
                drop.parentBlockID = target.parentBlockID;
                // A root target has no parent slot, so only the dropped block's parent link
                // changes.
                if (target.parentBlockID != TOPLEVELID)
                    instances.getStrong(target.parentBlockID).replaceChildBlock(target_block, drop_block);
                break;
            case AlterMethod.MULTIPLY:
                // Joining an unlocked parent product keeps the chain flat: a*b with drop c after b
                // gives a*b*c.
                if (instances.getStrong(target.parentBlockID).getClass() == MultDiv.class && !instances.getStrong(target.parentBlockID).lockParentheses) {
                    ((MultDiv) (instances.getStrong(target.parentBlockID))).alterWithOptions("*", target, drop);
                } else {
                    if (target.getClass() == MultDiv.class && !target.lockParentheses) {
                        // "*l" with no target appends the dropped block at the end of the target
                        // chain.
                        target.alterWithOptions("*l", null, drop);
                    } else {
                        MultDiv nb;
                        nb = new MultDiv();
                        nb.parentBlockID = target.parentBlockID;
                        nb.alterWithOptions("*", target, drop);
                        // The new MultDiv takes the target's place in its parent, with the target
                        // as first factor.
                        instances.getStrong(nb.parentBlockID).replaceChildBlock(target_block, nb.blockID);
                    }
                }
                break;
        }

    }
    /**
     * Main edit dispatcher. APPEND adds a Blank beside the target inside an AddSub or MultDiv,
     * DEFINE toggles flags or swaps a line's label, WRITE types into names and digits, and WRAP
     * makes the target a child of a new block. MULTIPLY and REPLACE are tested separately
     * afterwards so earlier branches can fall into them. It returns the ID to highlight.
     */
    public static int alterBlock(int target_block, String classpath, String classoptions, int alter_method, MathSpace env) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        MathBlock target = instances.getStrong(target_block);
        int nextHighlightBlock=target.blockID;

        Class newClass= Class.forName(classpath);

        // Only MultDiv and AddSub are handled; other classes reach the default cases and just
        // leave the new Blank highlighted.
        if(alter_method == AlterMethod.APPEND) { // a blank is added next to the target in an operation of the new class
            Blank bl;

            bl=new Blank();bl.setEnvironment(env);
            nextHighlightBlock = bl.blockID;

            // Reusing the target when it already is an unlocked operator of this class keeps a+b+c
            // flat rather than nested.
            if( (target.getClass() == newClass) && !target.lockParentheses) { //create within the same context
                // Switching on Class.toString() works because the classname constants include the
                // "class " prefix.
                switch (newClass.toString()) {
                    case MultDiv.classname:
                        MultDiv hb;
                        hb = (MultDiv) target;
                        nextHighlightBlock = hb.alterWithOptions(classoptions, target, bl);
                        break;
                    case AddSub.classname:
                        AddSub hb2;
                        hb2 = (AddSub) target;
                        nextHighlightBlock = hb2.alterWithOptions(classoptions, target, bl);
                        break;
                    default:
                }
            }
            else if( target.parentBlockID>-1 && (instances.getStrong(target.parentBlockID).getClass() == newClass) && !instances.getStrong(target.parentBlockID).lockParentheses) { //create with same context but above
                // When the parent is the same unlocked operator, the Blank is inserted after the
                // target in that parent.
                switch (newClass.toString()) {
                    case MultDiv.classname:
                        MultDiv hb;
                        hb = (MultDiv) instances.getStrong(target.parentBlockID);
                        nextHighlightBlock = hb.alterWithOptions(classoptions, target, bl);
                        break;
                    case AddSub.classname:
                        AddSub hb2;
                        hb2 = (AddSub) instances.getStrong(target.parentBlockID);
                        nextHighlightBlock = hb2.alterWithOptions(classoptions, target, bl);
                        break;
                    default:
                }
            }
            else{
                // Otherwise a new operator takes the target's place with the target as first
                // element, e.g. x becomes x + ?.
                switch (newClass.toString()) {
                    case MultDiv.classname:
                        MultDiv nb;
                        nb = new MultDiv();
                        nb.setEnvironment(env);
                        nb.parentBlockID = target.parentBlockID;
                        nextHighlightBlock = nb.alterWithOptions(classoptions, target, bl);
                        if (target.parentBlockID>-1)
                            instances.getStrong(nb.parentBlockID).replaceChildBlock(target_block, nb.blockID);
                        break;
                    case AddSub.classname:
                        AddSub nb2;
                        nb2 = new AddSub();
                        nb2.setEnvironment(env);
                        nb2.parentBlockID = target.parentBlockID;
                        nextHighlightBlock = nb2.alterWithOptions(classoptions, target, bl);
                        if (target.parentBlockID>-1)
                            instances.getStrong(nb2.parentBlockID).replaceChildBlock(target_block, nb2.blockID);
                        break;
                    default:
                }
            }
        }

        else if(alter_method == AlterMethod.DEFINE){ // toggles a property of the target or changes the designation of a top level block
            // MathBlock as class means a flag toggle: "()" flips the parentheses lock and "neg"
            // the sign. Results and name labels are excluded.
            if(newClass.equals(MathBlock.class) && !target.getClass().equals(ResultValue.class) && !target.getClass().equals(VariableDesignation.class) && !target.getClass().equals(FunctionDesignation.class)){
                if (classoptions.contains("()")){
                    target.lockParentheses = !target.lockParentheses;
                }
                else if (classoptions.contains("neg")){
                    target.negative = !target.negative;
                }
            }
            else if(newClass.equals(Value.class) && target.getClass().equals(Value.class)){
                // For a Value, the options go straight to its editor, e.g. "°" toggles degrees.
                target.alterWithOptions(classoptions,null,null);
            }
            else if(target.getClass().equals(TopLevel.class)){
                // On a line, a new label of the requested class replaces the designation; variable
                // and function labels are highlighted for naming, while an equation label
                // highlights the line.
                TopLevel tl = ((TopLevel)target);
                if (newClass.equals(VariableDesignation.class)){
                    tl.designation = (Designation)newClass.newInstance();
                    tl.designation.setEnvironment(env);
                    tl.designation.parentBlockID=target_block;
                    nextHighlightBlock = tl.designation.blockID;
                }
                else if (newClass.equals(FunctionDesignation.class)){
                    tl.designation = (Designation)newClass.newInstance();
                    tl.designation.setEnvironment(env);
                    tl.designation.parentBlockID=target_block;
                    nextHighlightBlock = tl.designation.blockID;
                }
                else if (newClass.equals(EquationDesignation.class)){
                    tl.designation = (Designation)newClass.newInstance();
                    tl.designation.setEnvironment(env);
                    tl.designation.parentBlockID=target_block;
                    nextHighlightBlock = tl.blockID;
                }
            }
        }

        else if(alter_method == AlterMethod.WRITE){
            // Writable targets take the options directly; a Value that reports DESTRUCTID is
            // removed through its parent's "d" handler.
            if(target.getClass().equals(VariableDesignation.class) || target.getClass().equals(FunctionDesignation.class) || target.getClass().equals(Value.class)){
                int nextHighlight =target.alterWithOptions(classoptions,target,null);
                if(nextHighlight==DESTRUCTID){
                    if(target.parentBlockID>-1)instances.getStrong(target.parentBlockID).alterWithOptions("d",target,null);
                    nextHighlightBlock = DESTRUCTID;
                }
            }
            else if(Value.classname.contains(classpath)) alter_method=AlterMethod.MULTIPLY;
        }

        else if(alter_method == AlterMethod.WRAP) { // the new operation takes the place of the target, which becomes its child
            // The new block is given the target as its child through its own options and then
            // takes the target's former slot in the parent.
            MathBlock nw;
            nw = (MathBlock) newClass.newInstance();
            nw.setEnvironment(env);
            nw.parentBlockID = target.parentBlockID;

            nextHighlightBlock = nw.alterWithOptions(classoptions, target, target);
            if (nw.parentBlockID>-1)
                instances.getStrong(nw.parentBlockID).replaceChildBlock(target_block, nw.blockID);
        }

        // The new block is built from the options and joined to the target by multiplication,
        // following the same parent, target, new-MultDiv order as dropBlock.
        if(alter_method == AlterMethod.MULTIPLY){ // the target is multiplied by the new block
            MathBlock nw;
            // Multiplying a Blank makes no sense, so the new block simply replaces it in the
            // REPLACE step below.
            if(target.getClass().equals(Blank.class)){ // a blank target is simply replaced
                alter_method=AlterMethod.REPLACE;
            }
            else{
                nw = (MathBlock) newClass.newInstance();
                nw.setEnvironment(env);
                nextHighlightBlock = nw.alterWithOptions(classoptions, target, null);
                // An unlocked parent product absorbs the new factor after the target.
                if(target.parentBlockID>-1 && instances.getStrong(target.parentBlockID).getClass() == MultDiv.class && !instances.getStrong(target.parentBlockID).lockParentheses){
                    ((MultDiv)(instances.getStrong(target.parentBlockID))).alterWithOptions("*", target, nw);
                }
                else {
                    // An unlocked product target takes the new factor at its end.
                    if(target.getClass() == MultDiv.class && !target.lockParentheses){
                        target.alterWithOptions("*l",null, nw);
                    }
                    else{
                        // Otherwise a new MultDiv replaces the target in its parent, holding the
                        // target and the new block.
                        MultDiv nb;
                        nb=new MultDiv();
                        nb.parentBlockID=target.parentBlockID;
                        nb.setEnvironment(env);
                        nb.alterWithOptions("*", target, nw);
                        if(nb.parentBlockID>-1)instances.getStrong(nb.parentBlockID).replaceChildBlock(target_block, nb.blockID);
                    }
                }
            }
        }
        // Creates the new block, lets its options consume the target, links it into the target's
        // slot, and dereferences the target unless the new block adopted it.
        if(alter_method == AlterMethod.REPLACE) { // the target is replaced by the new block
            MathBlock nw;
            nw = (MathBlock) newClass.newInstance();
            nw.setEnvironment(env);
            // The parentheses lock carries over so replacing a bracketed block keeps the brackets.
            nw.lockParentheses = target.lockParentheses;
            int parent = target.parentBlockID;
            nextHighlightBlock =nw.alterWithOptions(classoptions, target, null); // called before linking, while target still has its parent
            nw.parentBlockID = parent;

            if (parent>-1)
                instances.getStrong(parent).replaceChildBlock(target_block, nw.blockID);
            // A target the options made into a child of the new block stays registered; any other
            // replaced target leaves the registry with its subtree.
            if(target.parentBlockID!=nw.blockID) target.dereferenceRecursive();

        }

        return nextHighlightBlock;
    }

    /**
     * Backspace: a Value loses one character through "d" plus the cursor part, e.g. "d@3"; an
     * empty cursor part gives a bare "d", which removes the whole number. Any other block is
     * deleted outright.
     */
    public static int backspaceOnBlock(int target_block, String options_index) {
        int action = -1;
        int nextHighlightBlock;
        if (target_block == NOSELECTIONID)nextHighlightBlock = NOSELECTIONID;
        else{
            MathBlock target = instances.getStrong(target_block);
            int blockID = target.blockID;
            switch (target.getClass().toString()) {
                case Value.classname:
                    action = 0;
                    break;
            }

            switch (action) {
                default:
                case -1:
                    nextHighlightBlock = deleteBlock(target_block); break;
                case 0:
                    nextHighlightBlock = target.alterWithOptions("d" + options_index, null, null);
                    // A Value that reports DESTRUCTID is deleted as a whole block.
                    if(nextHighlightBlock==DESTRUCTID)nextHighlightBlock = deleteBlock(target_block);
                    break;
            }
        }
        return nextHighlightBlock;
    }

    /**
     * Deletes a block and returns the ID to highlight. A line is removed whole. Other blocks are
     * first removed by their parent's "d" handler. When that returns DESTRUCTANDRECOVERID, the
     * parent is replaced in the grandparent by its surviving child. Example: deleting b from a+b
     * puts a where the AddSub was.
     */
    public static int deleteBlock(int target_block){
        MathBlock saved;
        int block_to_replace;
        int nextHighlightBlock;
        // Negative IDs select nothing, so -1 is returned.
        if(target_block<0) nextHighlightBlock= -1;
        else{
            MathBlock target = instances.getStrong(target_block);
            nextHighlightBlock = target.blockID;
            switch (target.getClass().toString()) {
                case TopLevel.classname:
                    // The whole line leaves the registry; the returned highlight is the deleted
                    // line's own ID.
                    target.dereferenceRecursive();
                    break;
                default:
                    // the parent block handles the removal and selects a neighbour
                    if(target.parentBlockID!=TOPLEVELID)
                        nextHighlightBlock = instances.getStrong(target.parentBlockID).alterWithOptions("d",target,null);
                    // if removal of target requires removal of the parent, replace the parent by its remaining block
                    if(nextHighlightBlock==DESTRUCTANDRECOVERID){
                        // The survivor is the single element left in an AddSub or MultDiv, or sub0
                        // of a two-child operator.
                        saved = null;
                        int parent_from_parent = getParentID(target.parentBlockID);
                        block_to_replace = target.parentBlockID;
                        Class parent_class = getBlockClass(target.parentBlockID);
                        if (parent_class.equals(AddSub.class)) {
                            AddSub as = ((AddSub) instances.getStrong(target.parentBlockID));
                            if (as.elements.size() == 1)
                                saved = as.elements.get(0);
                        } else if (parent_class.equals(MultDiv.class)) {
                            MultDiv md = ((MultDiv) instances.getStrong(target.parentBlockID));
                            if (md.elements.size() == 1)
                                saved = md.elements.get(0);
                        } else if (parent_class.getSuperclass().equals(ExOp2Sub.class)) {
                            // Only direct subclasses of ExOp2Sub match the superclass test; sub0
                            // survives because the "d" handler returns the recover code only when
                            // sub1 is deleted.
                            ExOp2Sub eo2s = ((ExOp2Sub) instances.getStrong(target.parentBlockID));
                            saved = eo2s.sub0;
                        }

                        // Without a grandparent or a survivor, the highlight leaves the tree.
                        if(parent_from_parent!=TOPLEVELID&&saved!=null){
                            instances.getStrong(parent_from_parent).replaceChildBlock(block_to_replace, saved.blockID);
                            nextHighlightBlock = saved.blockID;
                        }
                        else nextHighlightBlock = TOPLEVELID;
                    }

                    // The target is dereferenced last so its parent link stays readable through
                    // the steps above.
                    target.dereferenceRecursive();
                    break;
            }
        }
        return nextHighlightBlock;
    }

    /**
     * Enters the block from outside in the given direction, or selects nothing for an unknown ID.
     */
    public static int neighbourBlock(int blockID, int direction){
        return (instances.containsStrong(blockID))?(instances.getStrong(blockID).nextBlock(TOPLEVELID, direction)):NOSELECTIONID;
    }

    /**
     * Base removal only drops this block from the registry; container subclasses remove their
     * children first.
     */
    public void dereferenceRecursive(){
        instances.remove(blockID);
    }
    public void setEnvironment(MathSpace env){
        mEnvironment = env;
    }
    /**
     * Empties the registry and restarts automatic IDs at 0.
     */
    public static void clearInstances(){
        instances.clear();
        numInstancesCreated=0;
    }
    public boolean ensureViability(){return true;}
    /**
     * Negative or unknown IDs count as viable; otherwise the block's own check may correct it and
     * return false.
     */
    public static boolean ensureViabilityOn(int blockID){
        boolean ok=true;
        if(blockID>=0 && instances.containsStrong(blockID)){
            MathBlock instance = instances.getStrong(blockID);
            if(instance!=null){
                ok = instance.ensureViability();
            }
        }
        return ok;
    }
    /**
     * Logs inconsistencies between class and parent link, and a missing environment; called only
     * from debugInstances.
     */
    private void assessCoherence(){
        /* coherence information check for class non-specific methods */
        Class block_class = this.getClass();
        if(block_class == TopLevel.class && parentBlockID!=TOPLEVELID)Log.i("debug : MathBlock assessCoherence",block_class.getSimpleName()+" ID "+this.blockID+" : TopLevel block without TOPLEVELID");
        else if(block_class != TopLevel.class && parentBlockID==TOPLEVELID)Log.i("debug : MathBlock assessCoherence",block_class.getSimpleName()+" ID "+this.blockID+" : non TopLevel block with TOPLEVELID");

        if(block_class == TopLevel.class || parentBlockID==TOPLEVELID)Log.i("debug : MathBlock assessCoherence","starting tree check for "+block_class.getSimpleName());

        if(mEnvironment==null)Log.i("debug : MathBlock assessCoherence",block_class.getSimpleName()+" ID "+this.blockID+" : missing MathSpace");
    }
    /**
     * Leaves have no children to check.
     */
    protected void checkTree(){}
    public abstract String print();
    /**
     * Common keys of every saved block: "blockID" lets createRecursive reuse the ID, and the two
     * flags are read back by fill.
     */
    public Bundle formulaStructure(){
        Bundle formula = new Bundle();
        formula.putInt("blockID", blockID);
        formula.putBoolean("force-parentheses", lockParentheses);
        formula.putBoolean("negative", negative);
        return formula;
    }
    /**
     * Subclasses call this first so flags are restored before their own fields.
     */
    public void fill(Bundle formulaStructure) throws Exception{
        lockParentheses = formulaStructure.getBoolean("force-parentheses");
        negative = formulaStructure.getBoolean("negative");
    }
    public abstract Result compute(UnitsOptions uo);
    /**
     * Every compute ends here, so negation wraps the block's whole value: a negative Sinus yields
     * −sin x, not sin(−x).
     */
    public void applyGeneralComputeModifiers(Result res){
        if (negative) res.value = res.value.negate();
    }
    /**
     * Saves the block with its subtree, or returns null for an unknown ID.
     */
    public static Bundle getFormulaStructure(int blockID){
        return (instances.containsStrong(blockID))?(instances.getStrong(blockID).formulaStructure()):(null);
    }
    /**
     * Class of the registered block, or null for an unknown ID.
     */
    public static Class<?> getBlockClass(int blockID){
        return instances.containsStrong(blockID)?(instances.getStrong(blockID).getClass()):(null);
    }
    /**
     * Class.getName gives the bare name, e.g. "com.ralmedor.blockcalculator.MathBlock$Value",
     * unlike the "class "-prefixed classname constants.
     */
    public static String getBlockClassname(int blockID){
        if(instances.containsStrong(blockID)){
            Class cla=instances.getStrong(blockID).getClass();
            return cla==null?null:cla.getName();
        }
        else return null;
    }
    /**
     * Unknown IDs report TOPLEVELID, the same as a root.
     */
    public static int getParentID(int blockID){
        return instances.containsStrong(blockID)?(instances.getStrong(blockID).parentBlockID):(TOPLEVELID);
    }
    public static MathBlock getBlockInstance(int blockID){
        return instances.containsStrong(blockID)?(instances.getStrong(blockID)):(null);
    }
    /**
     * Number of entries the registry currently holds.
     */
    public static int strongBlocksCount(){
        return instances.size();
    }

    /**
     * Logs every registered block whose ID lies below the counter: class, IDs, printed form and
     * coherence checks.
     */
    public static void debugInstances(){
        for(int i=0; i<numInstancesCreated; i++){
            if (!instances.containsStrong(i))continue;
            MathBlock b = instances.getStrong(i);
            if(b==null) continue;
            Log.d("debug : MathBlock instances", "inst "+i+" : "+instances.getStrong(i).getClass().toString());
            Log.d("debug : MathBlock instances","blockID = "+instances.getStrong(i).blockID+" parentID = "+instances.getStrong(i).parentBlockID);
            Log.d("debug : MathBlock instances","print : "+instances.getStrong(i).print());
            instances.getStrong(i).assessCoherence();
        }
    }
}
