/*
 * Flattens a condition's operand type and its list of operands into flat fields for later reading.
 * The first two operands fill the first and second type and variable pairs, while controlId and
 * value are taken from whichever operands carry them. Getters and setters then expose each flat
 * field.
 */
package com.sdk.common.utils.database.room.flow.entities;

import com.sdk.common.messages.aria.entities.ActionStep;

import java.util.List;

public class Operator {
    /**
     * The operand type handed to the constructor for the condition as a whole, kept apart from
     * each operand's own type.
     */
    private ActionStep.Condition.Operand.OperandType operand;
    private ActionStep.Condition.Operand.OperandType firstType;
    private ActionStep.Condition.Operand.OperandType secondType;
    private String firstVar;
    private String secondVar;
    private String controlId;
    private String value;

    /**
     * Only indexes 0 and 1 fill the first and second pairs. With three operands, the third adds
     * only a controlId or value, and with one operand the second pair stays null. An empty list
     * leaves every field except operand null, and a null list throws NullPointerException at
     * size().
     */
    public Operator(ActionStep.Condition.Operand.OperandType operand, List<ActionStep.Condition.Operand> operands) {
        this.operand = operand;

        for (int i = 0; i < operands.size(); i++) {
            if (i == 0) {
                this.firstType = operands.get(i).getType();
                this.firstVar = operands.get(i).getVariable();
            }
            if (i == 1) {
                this.secondType = operands.get(i).getType();
                this.secondVar = operands.get(i).getVariable();
            }
            // Only non-null values are copied, so a later operand overwrites an earlier one. For
            // example, if operand 0 has controlId "a" and operand 1 has "b", the result is "b". If
            // operand 1 has none, "a" is kept. The same rule applies to value.
            if (operands.get(i).getControlId() != null) {
                this.controlId = operands.get(i).getControlId();
            }
            if (operands.get(i).getValue() != null) {
                this.value = operands.get(i).getValue();
            }
        }
    }

    public ActionStep.Condition.Operand.OperandType getOperand() {
        return operand;
    }

    public void setOperand(ActionStep.Condition.Operand.OperandType operand) {
        this.operand = operand;
    }

    public ActionStep.Condition.Operand.OperandType getFirstType() {
        return firstType;
    }

    public void setFirstType(ActionStep.Condition.Operand.OperandType firstType) {
        this.firstType = firstType;
    }

    public ActionStep.Condition.Operand.OperandType getSecondType() {
        return secondType;
    }

    public void setSecondType(ActionStep.Condition.Operand.OperandType secondType) {
        this.secondType = secondType;
    }

    public String getFirstVar() {
        return firstVar;
    }

    public void setFirstVar(String firstVar) {
        this.firstVar = firstVar;
    }

    public String getSecondVar() {
        return secondVar;
    }

    public void setSecondVar(String secondVar) {
        this.secondVar = secondVar;
    }

    public String getControlId() {
        return controlId;
    }

    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
