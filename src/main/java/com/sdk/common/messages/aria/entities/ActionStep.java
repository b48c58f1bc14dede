/*
 * Models a flow action step read from JSON: an optional condition, a list of variable assignments
 * and a GOTO target string. A Condition holds a type and a list of operands. Each Operand can hold
 * its own child operands plus a value, a control id, a variable name and a type, forming a tree.
 * The copy constructors and copy() methods chain into a deep copy: ActionStep copies its variables
 * and condition, Condition copies its operands, and each Operand copies its children recursively.
 * A null list or a null condition stays null in the copy.
 */
package com.sdk.common.messages.aria.entities;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ActionStep {

    @SerializedName("CONDITION")
    @Expose
    private Condition condition;
    @SerializedName("SET_VARS")
    @Expose
    private List<Variable> variables;
    @SerializedName("GOTO")
    @Expose
    private String goTo;

    public ActionStep(ActionStep other) {
        goTo = other.goTo;
        // Each Variable is copied, so changing a variable in the new step does not reach other.
        variables = copyVariables(other.variables);
        // The condition is optional; without this check, copying a step that has no condition
        // would throw a NullPointerException.
        if (null != other.condition) {
            this.condition = other.condition.copy();
        }
    }

    /**
     * Returns null for a null list so the copy keeps the difference between absent and empty; an
     * empty list gives a new empty list.
     */
    private List<Variable> copyVariables(List<Variable> variables) {
        if(variables == null) return null;
        List<Variable> copy = new ArrayList<>();
        for (Variable variable : variables) {
            // Elements must be non-null, because copy() is called on each one.
            copy.add(variable.copy());
        }
        return copy;
    }

    /**
     * This no-argument constructor leaves all three fields null, for use when the step is built
     * from JSON or filled in through setters.
     */
    public ActionStep() {
    }

    public ActionStep copy(){
        return new ActionStep(this);
    }

    public String getGoTo() {
        return goTo;
    }

    public void setGoTo(String goTo) {
        this.goTo = goTo;
    }

    public Condition getCondition() {
        return condition;
    }

    public void setCondition(Condition condition) {
        this.condition = condition;
    }

    public List<Variable> getVariables() {
        return variables;
    }

    /**
     * Stores the given list itself, unlike the copy constructor, which builds new Variable
     * objects.
     */
    public void setVariables(List<Variable> setVars) {
        this.variables = setVars;
    }

    /**
     * A single VAR/VALUE pair. Both fields are immutable strings, so its copy constructor yields a
     * fully independent copy.
     */
    public static class Variable {

        @SerializedName("VAR")
        @Expose
        private String name;
        @SerializedName("VALUE")
        @Expose
        private String value;

        public Variable(){}

        public Variable(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public Variable(Variable other) {
            this.name = other.name;
            this.value = other.value;
        }


        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        /**
         * Serializes only this pair with a fresh default Gson, which honours the VAR and VALUE
         * names. For example, name "A" and value "1" give {"VAR":"A","VALUE":"1"}. A null field is
         * left out, because default Gson skips nulls.
         */
        public String toJson2(){
            Gson gson = new GsonBuilder().create();
            return gson.toJson(this, Variable.class);
        }

        public Variable copy() {
            return new Variable(this);
        }

    }

    /**
     * A condition holds a type and a list of operands; its type reuses Operand.OperandType.
     */
    public static class Condition {

        @SerializedName("TYPE")
        @Expose
        private Operand.OperandType type;
        @SerializedName("OPERANDS")
        @Expose
        private List<Operand> operands;

        public Condition() {
        }

        public Condition(Condition other) {
            type = other.type;
            // Calls Operand's private static helper, which the enclosing top-level class can
            // reach, to deep-copy the operand tree.
            operands = Operand.copyOperands(other.operands);
        }

        public Condition copy(){
            return new Condition(this);
        }

        public Operand.OperandType getType() {
            return type;
        }

        public void setType(Operand.OperandType type) {
            this.type = type;
        }

        public List<Operand> getOperands() {
            return operands;
        }

        public void setOperands(List<Operand> operands) {
            this.operands = operands;
        }

        /**
         * A node of a condition tree. It can hold child operands nested to any depth, along with a
         * value, a control id, a variable name and a type.
         */
        public static class Operand {

            @SerializedName(value = "VALUE")
            @Expose
            private String value;
            @SerializedName(value = "OPERANDS")
            @Expose
            private List<Operand> operands;
            @SerializedName(value = "CONTROL_ID")
            @Expose
            private String controlId;
            @SerializedName(value = "TYPE")
            @Expose
            private OperandType type;
            @SerializedName(value = "VAR")
            @Expose
            private String variable;

            public Operand() {
            }

            public Operand(Operand other) {
                // copyOperands calls copy() on each child, which reaches this constructor again,
                // so the whole subtree is rebuilt. For example, an AND node with two EQUAL
                // children yields three new Operand objects.
                operands = copyOperands(other.operands);
                type = other.type;
                value = other.value;
                controlId = other.controlId;
                variable = other.variable;
            }

            /**
             * Shared by Operand and Condition. A null list stays null; otherwise each element is
             * copied in order and must be non-null.
             */
            private static List<Operand> copyOperands(List<Operand> operands) {
                if(operands == null) return null;
                List<Operand> copy = new ArrayList<>();
                for (Operand operand : operands) {
                    copy.add(operand.copy());
                }
                return copy;
            }

            public Operand copy() {
                return new Operand(this);
            }

            /**
             * Stores the list itself; only the copy constructor makes new Operand objects.
             */
            public void setOperands(List<Operand> operands) {
                this.operands = operands;
            }

            public OperandType getType() {
                return type;
            }

            public void setType(OperandType type) {
                this.type = type;
            }

            public String getValue() {
                return value;
            }

            public void setValue(String value) {
                this.value = value;
            }

            public List<Operand> getOperands() {
                return operands;
            }

            public String getControlId() {
                return controlId;
            }

            public void setControlId(String controlId) {
                this.controlId = controlId;
            }

            public String getVariable() {
                return variable;
            }

            public void setVariable(String variable) {
                this.variable = variable;
            }

            /**
             * Holds both comparison and combining kinds, plus kinds for the operand's source
             * (VALUE, VAR, CONTROL, ERR_CODE). Each constant is written to and read from JSON
             * under its own name.
             */
            public enum OperandType {
                @Expose
                @SerializedName("EQUAL")
                EQUAL("EQUAL"),
                @Expose
                @SerializedName("NOT_EQUAL")
                NOT_EQUAL("NOT_EQUAL"),
                @Expose
                @SerializedName("AND")
                AND("AND"),
                @Expose
                @SerializedName("OR")
                OR("OR"),
                @Expose
                @SerializedName("GT")
                GT("GT"),
                @Expose
                @SerializedName("GE")
                GE("GE"),
                @Expose
                @SerializedName("LT")
                LT("LT"),
                @Expose
                @SerializedName("LE")
                LE("LE"),
                @Expose
                @SerializedName("REGEX")
                REGEX("REGEX"),
                @Expose
                @SerializedName("ERR_CODE")
                ERR_CODE("ERR_CODE"),
                @Expose
                @SerializedName("VALUE")
                VALUE("VALUE"),
                @Expose
                @SerializedName("VAR")
                VAR("VAR"),
                @Expose
                @SerializedName("CONTROL")
                CONTROL("CONTROL");

                /**
                 * The source string is discarded, so a constant's text comes only from name() or
                 * its serialized name.
                 */
                OperandType(String source) {}
            }
        }
    }
}
