/*
 * Turns a receipt into printable text and either prints it or shows it on a form. The text comes
 * from the details' ready-made receipt string or from a named XML template in ExecFlowDatabase.
 * Templates are parsed with a pull parser into ReceiptLine objects, and each renders as one
 * 32-column line. On the "Emulator" resource prefix the text and the first image line go to form
 * 301; otherwise printCopies prints the requested number of copies and handles missing paper.
 * Every path returns a SimpleCommand that carries the command id, the terminal serial and the
 * resulting error code.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.printer.PrintException;
import com.torrovik.common.ErrorCode;
import com.sdk.common.AbstractLogic;
import com.sdk.common.ResourceConfig;
import com.sdk.common.entities.Option;
import com.sdk.common.messages.aria.common.AbstractCommand;
import com.sdk.common.messages.aria.details.FlowDetails;
import com.sdk.common.messages.aria.details.ReceiptDetail;
import com.sdk.common.messages.terminal.SimpleCommand;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.utils.SafeParser;
import com.sdk.common.utils.database.room.flow.ExecFlowDatabase;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PrintTemplateCommand extends AbstractCommand<ReceiptDetail> {

    public PrintTemplateCommand(PrintTemplateCommand commandMessage) {
        super(commandMessage);
    }

    @Override
    public TerminalMessage execute(Context context) {
        // buildReceiptText returns an empty string when the template is missing or fails to parse,
        // and execution then carries on with that empty body.
        String receiptBody = buildReceiptText(context);

        // In ECR mode the text is also passed to AbstractLogic, in addition to being printed or
        // shown.
        if (AbstractLogic.getInstance().isECR()) {
            AbstractLogic.getInstance().addReceipt(receiptBody);
        }

        // Form 104 is shown before output starts. printCopies restores it after each paper wait
        // and between copies.
        AbstractLogic.getInstance().showForm(104);
        // An unparsable or zero copy count falls back to one. For example, "3" gives 3 copies,
        // while "abc" parses to 0 and becomes 1.
        int count = SafeParser.parseIntOrZero(details.getCopies());
        if (count == 0) {
            count = 1;
        }

        ErrorCode responseErrorCode;
        // On the emulator the receipt is shown on a form instead of being printed
        if (ResourceConfig.getResourcePrefix().equals("Emulator")) {
            // The -1 limit keeps trailing empty strings. The isEmpty check must run before
            // detectStyle, which reads charAt(0).
            String[] lines = receiptBody.split("\r\n", -1);
            String fileName = null;
            // Only the first line starting with '~' is used, and every tilde is removed from it.
            // For example, "~logo.bmp~" becomes "logo.bmp"; with no such line the name stays null.
            for (String line : lines) {
                if (!line.isEmpty()) {
                    TextStyle lineStyle = detectStyle(line);
                    if (lineStyle == TextStyle.IMAGE) {
                        fileName = line.replaceAll("~", "").trim();
                        break;
                    }
                }
            }
            // The emulator path always reports OK and ignores the copy count.
            responseErrorCode = ErrorCode.CommonError.ERROR_OK;

            // fileName is reassigned inside the loop, so the anonymous Params initializer below
            // needs this effectively final copy.
            String finalFileName = fileName;

            ArrayList<Option> options = new ArrayList<>();
            // The double-brace initializer creates an anonymous Option.Params subclass that sets
            // the id and value in its instance initializer.
            options.add(createOption("check", new Option.Params() {{
                setParamId("CHECK_VALUE");
                setValue(receiptBody);
            }}));
            options.add(createOption("check_logo", new Option.Params() {{
                setParamId("FILE");
                setValue(finalFileName);
            }}));

            AbstractLogic.getInstance().showForm(301, options, 30000L);

        } else {
            // printCopies runs on the calling thread and can block while paper is missing.
            responseErrorCode = printCopies(context, receiptBody, count);
        }


        SimpleCommand response = new SimpleCommand();
        response.setCommandId(details.getCommandId());
        response.setTerminalSN(AbstractTerminal.getInstance().getSN());
        response.setErrorCode(responseErrorCode.code());

        return response;
    }

    /**
     * A non-null receipt in the details takes priority over any template name.
     */
    private String buildReceiptText(Context context) {
        String receiptBody = "";

        if (details.getReceipt() != null) {
            receiptBody = details.getReceipt();
        } else {
            // The template is looked up by the name held in the details. A null result leaves the
            // body empty.
            FlowDetails.TemplateEntry template = ExecFlowDatabase.getInstance().getTemplate(getDetails().getTemplate());

            if (template != null) {
                try {
                    receiptBody = parseTemplate(template.getTemplateBody());
                } catch (XmlPullParserException e) {
                    // A template that fails to parse also yields an empty body, and the exception
                    // is only printed.
                    e.printStackTrace();
                }
            }
        }
        return receiptBody;
    }

    /**
     * Builds a form option whose control id is the resource name plus ":id/" plus elementId. For
     * example, elementId "check" becomes "<resourceName>:id/check", holding one parameter.
     */
    private Option createOption(String elementId, Option.Params param) {
        Option option = new Option();
        option.setControlId(ResourceConfig.getResourceName() + ":id/" + elementId);
        option.setParams(new ArrayList<Option.Params>() {{
            add(param);
        }});

        return option;
    }

    private enum TextStyle {
        NORMAL,
        BOLD,
        IMAGE,
        IMAGE_BASE64,
    }

    /**
     * The style comes only from the first character, so callers must not pass an empty string.
     */
    private TextStyle detectStyle(String text) {
        char c = text.charAt(0);
        switch (c) {
            case '!': // Bold
            case '&': // Bold
                return TextStyle.BOLD;

            case '#': // Bold
                return TextStyle.BOLD;

            case '~':
                return TextStyle.IMAGE;

            case '$':
                return TextStyle.IMAGE_BASE64;

            default:
                return TextStyle.NORMAL;
        }
    }

    /**
     * Prints numberCopies copies in sequence. Before each copy it checks for paper and, if paper
     * is missing, keeps form 176 up until paper returns. Then it shows form 104 and waits 1500 ms
     * before printing.
     */
    private ErrorCode printCopies(Context context, String receiptBody, int numberCopies) {
        ErrorCode errorCode = ErrorCode.CommonError.ERROR_OK;

        for (int i = 0; i < numberCopies; i++) {
            if (AbstractTerminal.getInstance().getPrinter().isPaperMissing()) {
                AbstractLogic.getInstance().showForm(176);
                // Paper is polled every 100 ms with no upper limit on the wait.
                while (AbstractTerminal.getInstance().getPrinter().isPaperMissing()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // Re-setting the interrupt flag keeps the interrupt visible to callers
                        // after the loop.
                        Thread.currentThread().interrupt();
                    }
                }
                AbstractLogic.getInstance().showForm(104);
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            try {
                AbstractTerminal.getInstance().getPrinter().print(context, receiptBody);
            } catch (PrintException e) {
                errorCode = e.getErrorCode();
                break;
            }
            // Form 177 is shown between copies only, not after the last one, and form 104 is then
            // shown again.
            if (i < (numberCopies - 1)) {
                AbstractLogic.getInstance().showForm(177, null, 2500L);
                AbstractLogic.getInstance().showForm(104);
            }
        }

        return errorCode;
    }

    /**
     * Records which kind of open element the parser is inside. IGNORED means it is inside a
     * conditional whose test failed, and everything is dropped until that conditional closes.
     */
    enum ParseState {
        FILL,
        FIELD,
        DIV,
        IGNORED,
    }

    /**
     * Walks the template event by event with a stack of ParseState. The current state is always
     * the top of the stack, or null when the stack is empty. Only div elements produce lines;
     * field and fill elements add segments to the line of the enclosing div.
     */
    private String parseTemplate(String templateBody) throws XmlPullParserException {
        String content = "";
        // Holds field values from the details, keyed by the ids used in field and conditional
        // attributes.
        Map<String, String> safeFields = getDetails().getSafeFields();
        List<ReceiptLine> lines = new ArrayList<>();

        XmlPullParserFactory factory = null;

        try {
            factory = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        XmlPullParser xpp = null;

        try {
            xpp = factory.newPullParser();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        xpp.setInput(new StringReader(templateBody));

        int eventType = 0;

        ReceiptLine line = null;

        ParseState state = null;
        Stack<ParseState> profileStateStack = new Stack<>();

        // Each pass reads the current event, handles it, and then advances with next(). The loop
        // ends only when END_DOCUMENT is reached.
        while (true) {
            //check end
            try {
                eventType = xpp.getEventType();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }

            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }

            switch (xpp.getEventType()) {
                case XmlPullParser.START_TAG: {
                    // A div starts a new ReceiptLine and reads its big, tall, fit and align
                    // attributes.
                    if (isDivTag(xpp)) {
                        if (state != ParseState.IGNORED) {
                            line = new ReceiptLine();
                            readLineAttributes(xpp, line);
                            profileStateStack.push(ParseState.DIV);
                            state = ParseState.DIV;
                        }
                    } else if (isFieldTag(xpp)) {
                        if (state != ParseState.IGNORED) {
                            profileStateStack.push(ParseState.FIELD);
                            state = ParseState.FIELD;
                            if (line != null) {
                                readFieldAttributes(xpp, line, safeFields);
                            }
                        }
                    } else if (isFillTag(xpp)) {
                        if (state != ParseState.IGNORED) {
                            profileStateStack.push(ParseState.FILL);
                            state = ParseState.FILL;
                        }
                    } else if (isConditionalTag(xpp)) {
                        // A conditional pushes IGNORED only when its test fails or an enclosing
                        // region is already ignored. A passing conditional pushes nothing, so its
                        // content is parsed in the enclosing state.
                        boolean conditionalSkipped = state == ParseState.IGNORED || isConditionalSkipped(xpp, safeFields);
                        if(conditionalSkipped) {
                            profileStateStack.push(ParseState.IGNORED);
                            state = ParseState.IGNORED;
                        }
                    }
                    break;
                }

                case XmlPullParser.TEXT: {
                    // Text outside any div is discarded because no line is open.
                    if (line != null) {
                        if (state != ParseState.IGNORED) {
                            String txt = xpp.getText();
                            if (txt != null) {
                                if (state == ParseState.DIV) {
                                    line.addSegment(new ReceiptLine.Segment(txt, ReceiptLine.Segment.SegmentType.TEXT));
                                } else if (state == ParseState.FILL) {
                                    line.addSegment(new ReceiptLine.Segment(txt, ReceiptLine.Segment.SegmentType.FILL));
                                }
                            }
                        }
                    }
                    break;
                }

                case XmlPullParser.END_TAG: {
                    // Closing a div stores the finished line. Field and fill end tags pop back to
                    // the enclosing div's state.
                    if (isDivTag(xpp)) {
                        if (state != ParseState.IGNORED) {
                            if (line != null) {
                                lines.add(line);
                            }
                            state = popState(profileStateStack);
                            line = null;
                        }
                    } else if (isFieldTag(xpp)) {
                        if (state != ParseState.IGNORED) {
                            state = popState(profileStateStack);
                        }
                    } else if (isFillTag(xpp)) {
                        if (state != ParseState.IGNORED) {
                            state = popState(profileStateStack);
                        }
                    } else if (isConditionalTag(xpp)) {
                        // Each conditional that pushed IGNORED is matched by one pop here. Nested
                        // conditionals inside a skipped region each pushed IGNORED, so the region
                        // stays ignored until the outermost one closes. Div, field and fill tags
                        // inside a skipped region push and pop nothing.
                        if (state == ParseState.IGNORED) {
                            state = popState(profileStateStack);
                        }
                    }

                    break;
                }

            }

            try {
                xpp.next();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Lines render in document order, and five line breaks follow the last one.
        StringBuilder fullReceiptBuilder = new StringBuilder();

        for (ReceiptLine l : lines) {
            fullReceiptBuilder.append(l.render());
        }
        fullReceiptBuilder.append("\r\n");
        fullReceiptBuilder.append("\r\n");
        fullReceiptBuilder.append("\r\n");
        fullReceiptBuilder.append("\r\n");
        fullReceiptBuilder.append("\r\n");

        content = fullReceiptBuilder.toString();

        return content;
    }

    /**
     * With "ifset", the content is skipped when the field is absent or empty; with "ifnotset", it
     * is skipped when the field has a value. For example, ifset field="amount" with no "amount"
     * key gives null and is skipped. A tag without a field attribute is never skipped.
     */
    private boolean isConditionalSkipped(XmlPullParser xpp, Map<String, String> safeFields) {
        boolean conditionalSkipped = false;

        String fieldId = null;
        String fieldValue = "";

        int attributeCount = xpp.getAttributeCount();

        if (attributeCount > 0) {
            for (int i = 0; i < attributeCount; i++) {
                String attrName = xpp.getAttributeName(i);
                if ("field".equals(attrName)) {
                    fieldId = xpp.getAttributeValue(i);
                    fieldValue = resolveField(fieldId, safeFields);

                    if ("ifset".equals(xpp.getName())) {
                        if (fieldValue == null || fieldValue.isEmpty()) {
                            conditionalSkipped = true;
                            break;
                        }
                    } else if ("ifnotset".equals(xpp.getName())) {
                        if (fieldValue != null && !fieldValue.isEmpty()) {
                            conditionalSkipped = true;
                            break;
                        }
                    }
                }
            }
        }

        return conditionalSkipped;
    }

    /**
     * Removes the top state and returns the one now on top. It returns null when the stack becomes
     * empty, because peek then throws.
     */
    private ParseState popState(Stack<ParseState> profileStateStack) {
        ParseState state;
        profileStateStack.pop();
        try {
            state = profileStateStack.peek();
        } catch (Exception e) {
            state = null;
        }
        return state;
    }

    private boolean isConditionalTag(XmlPullParser xpp) {
        String name = xpp.getName();
        return "ifset".equals(name) || "ifnotset".equals(name);
    }

    private boolean isDivTag(XmlPullParser xpp) {
        return "div".equals(xpp.getName());
    }

    private boolean isFieldTag(XmlPullParser xpp) {
        return "field".equals(xpp.getName());
    }

    private boolean isFillTag(XmlPullParser xpp) {
        return "fill".equals(xpp.getName());
    }

    /**
     * Missing or empty field values add no segment, so the line is rendered without them.
     */
    private void readFieldAttributes(XmlPullParser xpp, ReceiptLine line, Map<String, String> safeFields) {
        String fieldId = null;
        String fieldValue = "";

        int attributeCount = xpp.getAttributeCount();

        if (attributeCount > 0) {
            for (int i = 0; i < attributeCount; i++) {
                String attrName = xpp.getAttributeName(i);
                if ("id".equals(attrName)) {
                    fieldId = xpp.getAttributeValue(i);
                    fieldValue = resolveField(fieldId, safeFields);
                    if (fieldValue != null && !fieldValue.isEmpty()) {
                        line.addSegment(new ReceiptLine.Segment(fieldValue, ReceiptLine.Segment.SegmentType.TEXT));
                    }
                }
            }
        }
    }

    private String resolveField(String fieldId, Map<String, String> safeFields) {
        String fieldValue;
        fieldValue = safeFields.get(fieldId);
        return fieldValue;
    }

    /**
     * Attributes are applied in order, and both "big" and "tall" set the same flag, so the later
     * one wins. For example, big="true" tall="false" leaves big false. Boolean.parseBoolean
     * returns true only for "true", ignoring case.
     */
    private void readLineAttributes(XmlPullParser xpp, ReceiptLine line) {
        String attrName;
        String attrValue;
        int attributeCount = xpp.getAttributeCount();

        for (int i = 0; i < attributeCount; i++) {
            attrName = xpp.getAttributeName(i);

            if ("big".equals(attrName) || "tall".equals(attrName)) {
                attrValue = xpp.getAttributeValue(i);

                boolean val = false;
                try {
                    val = Boolean.parseBoolean(attrValue);
                } catch (Exception e) {
                }

                line.big = val;
            }

            if ("fit".equals(attrName)) {
                attrValue = xpp.getAttributeValue(i);

                boolean val = false;
                try {
                    val = Boolean.parseBoolean(attrValue);
                } catch (Exception e) {
                }

                // Any fit value other than "true" sets noFit, and render then outputs only a line
                // break for that line.
                line.noFit = !val;
            }

            if ("align".equals(attrName)) {
                attrValue = xpp.getAttributeValue(i);

                if (attrValue != null) {
                    // The align lookup is case-sensitive. Unknown values such as "Center" return
                    // null and leave the current alignment in place.
                    ReceiptLine.Align align = ReceiptLine.Align.get(attrValue);

                    if (align != null) {
                        line.align = align;
                    }
                }
            }
        }
    }

    @Override
    public AbstractCommand copy() {
        return new PrintTemplateCommand(this);
    }

    @Override
    public long getTimeout() {
        return 0;
    }

    /**
     * One template div: an ordered list of TEXT and FILL segments plus flags read from the div's
     * attributes. render builds the line text from these.
     */
    static class ReceiptLine {

        enum Align {
            NONE(""),
            LEFT("left"),
            RIGHT("right"),
            CENTER("center");

            private String value;

            /**
             * Maps attribute strings to constants. It is filled from values() when the enum loads,
             * so "" maps to NONE.
             */
            private static final Map<String, Align> lookup = new HashMap<>();

            static {
                for (Align s : values()) {
                    lookup.put(s.getValue(), s);
                }
            }

            Align(String value) {
                this.value = value;
            }

            public String getValue() {
                return value;
            }

            public static Align get(String value) {
                return lookup.get(value);
            }
        }

        /**
         * The same 32-column width that PrintLogCommand uses when wrapping lines.
         */
        private static final int LINE_WIDTH = 32;

        private List<ReceiptLine.Segment> segments = new ArrayList<>();

        static class Segment {
            enum SegmentType {
                TEXT, FILL
            }

            private String text;
            private SegmentType type;

            public Segment(String text, SegmentType type) {
                this.text = text;
                this.type = type;
            }

            public String getText() {
                return text;
            }

            public SegmentType getType() {
                return type;
            }
        }

        public boolean big = false;
        public boolean noFit = false;
        public Align align = ReceiptLine.Align.NONE;

        /**
         * Alignment adds fill segments to the list itself, so call this once per line. The '!'
         * prefix is not counted in the width. Example: text "Total" and "12.50" with one "." fill
         * between leaves 32-10=22, giving 22 dots. CENTER with only "ABC" gives 29/2=14 spaces on
         * each side, so 31 characters, because the remainder is dropped. Text of 32 characters or
         * more is written without any fill.
         */
        public String render() {
            StringBuilder out = new StringBuilder();

            StringBuilder lineText = new StringBuilder();

            if (!noFit) {
                if (big) {
                    // The '!' prefix is the same marker that detectStyle treats as bold.
                    out.append("!");
                }

                // These added fill segments push the text: CENTER pads both sides, LEFT pads after
                // the text and RIGHT pads before it. NONE adds nothing, so the line is padded only
                // by its own fill elements.
                if (align == Align.CENTER) {
                    segments.add(0, new Segment(" ", Segment.SegmentType.FILL));
                    segments.add(new Segment(" ", Segment.SegmentType.FILL));
                } else if (align == Align.LEFT) {
                    segments.add(new Segment(" ", Segment.SegmentType.FILL));
                } else if (align == Align.RIGHT) {
                    segments.add(0, new Segment(" ", Segment.SegmentType.FILL));
                }

                for (Segment segment : segments) {
                    if (segment.getType() == Segment.SegmentType.TEXT) {
                        lineText.append(segment.getText());
                    }
                }

                int fillSegmentsCount = 0;
                for (Segment segment : segments) {
                    if (segment.getType() == Segment.SegmentType.FILL) {
                        fillSegmentsCount += 1;
                    }
                }

                // The space left on the line is shared evenly between the fill segments
                int lineRemainingSpace = Math.max(0, LINE_WIDTH - lineText.length());
                // When there are no fill segments, segmentSpace is computed but never used,
                // because nothing gets repeated.
                int segmentSpace = fillSegmentsCount != 0 ? (lineRemainingSpace / fillSegmentsCount) : lineRemainingSpace;

                for (Segment segment : segments) {
                    if (segment.getType() == Segment.SegmentType.FILL) {
                        for (int i = 0; i < segmentSpace; i++) {
                            out.append(segment.getText());
                        }
                    } else {
                        out.append(segment.getText());
                    }
                }
            }

            out.append("\r\n");

            return out.toString();
        }

        public void addSegment(ReceiptLine.Segment segment) {
            segments.add(segment);
        }
    }
}
