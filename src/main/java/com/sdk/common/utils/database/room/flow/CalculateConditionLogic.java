/*
 * Evaluates a tree of action-step condition operands against a received terminal message and a
 * list of variables, giving one boolean. calculateCondition and calculateOperands walk the tree
 * recursively. They turn each group whose children are leaves into an Operator comparison, then
 * fold the collected booleans with AND or OR. calculateResult tries error-code, control and
 * variable comparisons in that order and takes the first non-null answer. Control values come from
 * result items of a PrinterStatus message and variables are looked up by name. The class keeps no
 * state, so its calls can come in any order.
 */
package com.sdk.common.utils.database.room.flow;

import com.sdk.common.messages.aria.entities.ActionStep;
import com.sdk.common.messages.aria.entities.ActionStep.Condition;
import com.sdk.common.messages.terminal.PrinterStatus;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.utils.database.room.flow.entities.Operator;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalculateConditionLogic {

    /**
     * A null condition counts as satisfied. A condition with no operands, or whose comparisons all
     * give null, counts as not satisfied. Each operand is classified by its children: a non-empty
     * list whose first child has its own non-null list is a nested group handled by
     * calculateOperands, and a non-empty list of leaves is one comparison.
     */
    public static boolean calculateCondition(ActionStep.Condition condition, TerminalMessage receivedTerminalMessage, List<ActionStep.Variable> variables) {
        if (condition == null) {
            return true;
        } else {
            List<Condition.Operand> operands = condition.getOperands();
            List<Boolean> resultList = new ArrayList<>();

            for (ActionStep.Condition.Operand operand : operands) {
                // Only the first child is checked to tell a nested group from a flat comparison,
                // so a mixed child list is classified by its first entry.
                if ((operand.getOperands() != null) && (!operand.getOperands().isEmpty())) {
                    if (operand.getOperands().get(0).getOperands() != null) {
                        resultList.add(calculateOperands(operand, receivedTerminalMessage, variables));
                    } else {
                        // The operand's own type is the comparison operator here, with its
                        // children as the two sides. A null result means no comparison kind
                        // applied, and it is left out of the list, so it cannot make an AND group
                        // fail.
                        Boolean result = calculateResult(new Operator(operand.getType(),
                                operand.getOperands()), receivedTerminalMessage, variables);
                        if (result != null) {
                            resultList.add(result);
                        }
                    }
                } else {
                    // A leaf operand means the whole operand list forms a single comparison
                    Boolean result = calculateResult(new Operator(condition.getType(),
                            operands), receivedTerminalMessage, variables);
                    // This early return drops any results already collected from earlier operands.
                    // For example, if operand one is a group and operand two is a leaf, only the
                    // single comparison over the full list counts.
                    return result != null ? result : false;
                }
            }
            if (!resultList.isEmpty()) {
                // For example, results [true, false] give false under AND and true under OR.
                return calculateLogicResult(resultList, condition.getType());
            } else {
                return false;
            }
        }
    }

    /**
     * Uses the same classification as calculateCondition, one level down: the operand's type is
     * the logic operator for its children. A leaf child turns the whole child list into one
     * comparison using that type. Recursion goes as deep as the tree does.
     */
    private static boolean calculateOperands(ActionStep.Condition.Operand operand, TerminalMessage receivedTerminalMessage, List<ActionStep.Variable> variables) {
        List<ActionStep.Condition.Operand> operands = operand.getOperands();
        List<Boolean> resultList = new ArrayList<>();
        for (ActionStep.Condition.Operand element : operands) {
            // As at the top level, a child with an empty operand list is treated as a leaf here.
            if ((element.getOperands() != null) && (!element.getOperands().isEmpty())) {
                if (element.getOperands().get(0).getOperands() != null) {
                    resultList.add(calculateOperands(element, receivedTerminalMessage, variables));
                } else {
                    Boolean result = calculateResult(new Operator(element.getType(), element.getOperands()), receivedTerminalMessage, variables);
                    if (result != null) {
                        resultList.add(result);
                    }
                }
            } else {
                // Results already gathered from earlier siblings are dropped by this early return.
                Boolean result = calculateResult(new Operator(operand.getType(), operands),
                        receivedTerminalMessage, variables);
                return result != null ? result : false;
            }
        }
        if (!resultList.isEmpty()) {
            return calculateLogicResult(resultList, operand.getType());
        } else {
            return false;
        }
    }

    /**
     * Tries the comparison kinds in a fixed order. An operator with an ERR_CODE side is never
     * treated as a control or variable comparison. One with a CONTROL side reaches the variable
     * check only when its control result item is missing. Null comes back only when no side is
     * ERR_CODE or VAR and there is no usable control item, for example with two VALUE sides.
     */
    private static Boolean calculateResult(Operator op, TerminalMessage receivedTerminalMessage, List<ActionStep.Variable> variables) {
        Boolean result;

        result = checkErrorResult(op, receivedTerminalMessage);
        if (result != null) {
            return result;
        }

        result = checkControlResult(op, receivedTerminalMessage, variables);
        if (result != null) {
            return result;
        }

        result = checkVarResult(op, receivedTerminalMessage, variables);
        if (result != null) {
            return result;
        }

        return null;
    }

    private static Boolean checkVarResult(Operator op, TerminalMessage receivedTerminalMessage, List<ActionStep.Variable> variables) {
        // Null tells calculateResult that no variable is involved; after this point the method
        // answers only true or false.
        if (op.getFirstType() != Condition.Operand.OperandType.VAR && op.getSecondType() != Condition.Operand.OperandType.VAR) {
            return null;
        }
        if (op.getFirstType() == Condition.Operand.OperandType.VAR) {
            // getSetVar never returns null, so an unknown name still yields a placeholder and the
            // comparison runs against it.
            ActionStep.Variable setVar = getSetVar(op.getFirstVar(), variables);
            if (op.getSecondType() == Condition.Operand.OperandType.VALUE) {
                return calculateComparisonResult(op.getOperand(),
                        setVar.getValue(),
                        op.getValue());
            } else if (op.getSecondType() == Condition.Operand.OperandType.CONTROL) {
                // If the control item is missing, nothing is returned here. Because the second
                // side is CONTROL rather than VAR, the method then ends in false.
                PrinterStatus.ResultItem item = getControlResult(op.getControlId(), receivedTerminalMessage);
                if (item != null)
                    return calculateComparisonResult(op.getOperand(),
                            setVar.getValue(),
                            item.getResultValue());
            } else if (op.getSecondType() == Condition.Operand.OperandType.VAR) {
                ActionStep.Variable setVar2 = getSetVar(op.getSecondVar(), variables);
                return calculateComparisonResult(op.getOperand(),
                        setVar.getValue(),
                        setVar2.getValue());
            }
        }
        // Reached when the first side is not VAR, or when a first-side VAR was paired with a
        // missing control item or a type the branches above do not handle.
        if (op.getSecondType() == Condition.Operand.OperandType.VAR) {
            ActionStep.Variable setVar = getSetVar(op.getSecondVar(), variables);
            if (op.getFirstType() == Condition.Operand.OperandType.VALUE) {
                return calculateComparisonResult(op.getOperand(),
                        op.getValue(),
                        setVar.getValue());
            } else if (op.getFirstType() == Condition.Operand.OperandType.CONTROL) {
                PrinterStatus.ResultItem item = getControlResult(op.getControlId(), receivedTerminalMessage);
                if (item != null)
                    return calculateComparisonResult(op.getOperand(),
                            item.getResultValue(),
                            setVar.getValue());
            } else if (op.getFirstType() == Condition.Operand.OperandType.VAR) {
                ActionStep.Variable setVar2 = getSetVar(op.getFirstVar(), variables);
                return calculateComparisonResult(op.getOperand(),
                        setVar2.getValue(),
                        setVar.getValue());
            }
        }
        // False also covers a VAR paired with a missing control result item.
        return false;
    }

    private static Boolean checkControlResult(Operator op, TerminalMessage receivedTerminalMessage, List<ActionStep.Variable> variables) {
        if (op.getFirstType() != Condition.Operand.OperandType.CONTROL && op.getSecondType() != Condition.Operand.OperandType.CONTROL) {
            return null;
        }
        // One lookup serves both orders, since getControlId is used whichever side is CONTROL. A
        // missing item returns null so that calculateResult can go on to the variable check.
        PrinterStatus.ResultItem item = getControlResult(op.getControlId(), receivedTerminalMessage);
        if (item == null) {
            return null;
        }
        if (op.getFirstType() == Condition.Operand.OperandType.CONTROL) {
            if (op.getSecondType() == Condition.Operand.OperandType.VALUE) {
                return calculateComparisonResult(op.getOperand(),
                        item.getResultValue(),
                        op.getValue());
            } else if (op.getSecondType() == Condition.Operand.OperandType.VAR) {
                ActionStep.Variable setVar = getSetVar(op.getSecondVar(), variables);
                return calculateComparisonResult(op.getOperand(),
                        item.getResultValue(),
                        setVar.getValue());
            }
        }
        // With CONTROL on both sides, or CONTROL paired with a type other than VALUE or VAR,
        // neither branch matches and the result is false.
        if (op.getSecondType() == Condition.Operand.OperandType.CONTROL) {
            if (op.getFirstType() == Condition.Operand.OperandType.VALUE) {
                return calculateComparisonResult(op.getOperand(),
                        op.getValue(),
                        item.getResultValue());
            } else if (op.getFirstType() == Condition.Operand.OperandType.VAR) {
                ActionStep.Variable setVar = getSetVar(op.getFirstVar(), variables);
                return calculateComparisonResult(op.getOperand(),
                        setVar.getValue(),
                        item.getResultValue());
            }
        }
        return false;
    }

    /**
     * Compares the message's error code with a constant value, in either order. An ERR_CODE side
     * paired with anything other than VALUE gives false, and null means no side is ERR_CODE. The
     * message is read directly, so it must be non-null whenever an ERR_CODE operand is present.
     */
    private static Boolean checkErrorResult(Operator op, TerminalMessage receivedTerminalMessage) {
        if (op.getFirstType() == Condition.Operand.OperandType.ERR_CODE ||
                op.getSecondType() == Condition.Operand.OperandType.ERR_CODE) {

            if (op.getFirstType() == Condition.Operand.OperandType.ERR_CODE &&
                    op.getSecondType() == Condition.Operand.OperandType.VALUE) {
                return calculateComparisonResult(op.getOperand(),
                        receivedTerminalMessage.getErrorCode(),
                        op.getValue());
            } else if (op.getSecondType() == Condition.Operand.OperandType.ERR_CODE &&
                    op.getFirstType() == Condition.Operand.OperandType.VALUE) {
                return calculateComparisonResult(op.getOperand(),
                        op.getValue(),
                        receivedTerminalMessage.getErrorCode());
            } else {
                return false;
            }
        }
        return null;
    }

    /**
     * A null on either side gives false for every operator, NOT_EQUAL included. EQUAL and
     * NOT_EQUAL compare the strings exactly, so "5" and "05" differ. GT, GE, LT and LE parse both
     * values as int, so "10" is greater than "9" even though it sorts before it as text.
     */
    private static boolean calculateComparisonResult(Condition.Operand.OperandType operand,
                                                     String firstValue,
                                                     String secondValue) {
        if (firstValue == null || secondValue == null) {
            return false;
        } else {
            switch (operand) {
                case EQUAL:
                    return firstValue.equals(secondValue);
                case NOT_EQUAL:
                    return !firstValue.equals(secondValue);
                case GT:
                    // An empty value, or one for which ShieldHelper.havePercents or haveSharp
                    // reports true, is not parsed, and the ordering comparison gives false.
                    if (firstValue.isEmpty() || secondValue.isEmpty()
                            || ShieldHelper.havePercents(firstValue)
                            || ShieldHelper.havePercents(secondValue)
                            || ShieldHelper.haveSharp(firstValue)
                            || ShieldHelper.haveSharp(secondValue)) {
                        return false;
                    }
                    else {
                        return Integer.parseInt(firstValue) > Integer.parseInt(secondValue);
                    }
                case GE:
                    if (firstValue.isEmpty() || secondValue.isEmpty()
                            || ShieldHelper.havePercents(firstValue)
                            || ShieldHelper.havePercents(secondValue)
                            || ShieldHelper.haveSharp(firstValue)
                            || ShieldHelper.haveSharp(secondValue)) {
                        return false;
                    }
                    else {
                        return Integer.parseInt(firstValue) >= Integer.parseInt(secondValue);
                    }
                case LT:
                    if (firstValue.isEmpty() || secondValue.isEmpty()
                            || ShieldHelper.havePercents(firstValue)
                            || ShieldHelper.havePercents(secondValue)
                            || ShieldHelper.haveSharp(firstValue)
                            || ShieldHelper.haveSharp(secondValue)) {
                        return false;
                    }
                    else {
                        return Integer.parseInt(firstValue) < Integer.parseInt(secondValue);
                    }
                case LE:
                    if (firstValue.isEmpty() || secondValue.isEmpty()
                            || ShieldHelper.havePercents(firstValue)
                            || ShieldHelper.havePercents(secondValue)
                            || ShieldHelper.haveSharp(firstValue)
                            || ShieldHelper.haveSharp(secondValue)) {
                        return false;
                    }
                    else {
                        return Integer.parseInt(firstValue) <= Integer.parseInt(secondValue);
                    }
                case REGEX:
                    // The second value is the pattern and the first is the text, so operand order
                    // matters. find succeeds on a partial match, for example pattern "ab" against
                    // "xaby".
                    Pattern p = Pattern.compile(secondValue);
                    Matcher m = p.matcher(firstValue);

                    return m.find();
            }
            // Operator types with no case here, such as AND or OR, give false.
            return false;
        }
    }

    /**
     * An empty list, or a type other than AND or OR, gives false. AND needs every entry true and
     * OR needs any one. For [true, true, false], AND stops at index 2 with false and OR returns
     * true at index 0.
     */
    private static boolean calculateLogicResult(List<Boolean> resultList,
                                                Condition.Operand.OperandType operand) {
        if (resultList == null || resultList.isEmpty()) {
            return false;
        } else if (operand == Condition.Operand.OperandType.AND) {
            for (int i = 0; i < resultList.size(); ++i) {
                if (resultList.get(i) == false) {
                    return false;
                }
            }
            return true;
        } else if (operand == Condition.Operand.OperandType.OR) {
            for (int i = 0; i < resultList.size(); ++i) {
                if (resultList.get(i) == true) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Only a PrinterStatus message carries control results. Any other message type, a null list,
     * or no item whose result id equals controlId gives null. If ids repeat, the first matching
     * item wins.
     */
    private static PrinterStatus.ResultItem getControlResult(String controlId, TerminalMessage receivedTerminalMessage) {
        if (receivedTerminalMessage instanceof PrinterStatus) {
            List<PrinterStatus.ResultItem> resultList =
                    ((PrinterStatus) receivedTerminalMessage).getResults();
            if (resultList == null) {
                return null;
            } else {
                for (PrinterStatus.ResultItem item : resultList) {
                    if (controlId.equals(item.getResultId())) {
                        return item;
                    }
                }
                return null;
            }
        } else {
            return null;
        }
    }

    // Unknown or missing variables resolve to an empty placeholder variable
    private static ActionStep.Variable getSetVar (String varName, List<ActionStep.Variable> variables) {
        // Names match exactly and the first variable with that name wins. A null name and a null
        // list take the same placeholder path as a name with no match.
        if (varName != null && variables != null) {
            for (int i = 0; i < variables.size(); ++i) {
                if (variables.get(i).getName().equals(varName)) {
                    return variables.get(i);
                }
            }
            return new ActionStep.Variable("", "");
        } else {
            return new ActionStep.Variable("", "");
        }
    }
}
