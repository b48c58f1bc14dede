/*
 * Syncs one supplier's stop lists in the local database with the versions that the details
 * announce, then answers with what is stored. Stored types that the details no longer list are
 * dropped. For each type whose stored server stamp differs from the announced one, a zipped
 * archive of change sets is downloaded and unpacked, and each set's removals and additions go
 * through the DAO. The stored lists are then read back into the answer. If the offline-log flag is
 * set in preferences, it is cleared and a short report is shown or printed. Failures set an error
 * code on the answer instead of throwing.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.printer.PrintException;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.ModuleCode;
import com.sdk.common.AbstractLogic;
import com.sdk.common.ResourceConfig;
import com.sdk.common.Translator;
import com.sdk.common.entities.ChangeSet;
import com.sdk.common.entities.Option;
import com.sdk.common.messages.aria.common.AbstractCommand;
import com.sdk.common.messages.aria.common.Timeouts;
import com.sdk.common.messages.aria.details.SupplierDetails;
import com.sdk.common.messages.aria.entities.UpdateRecord;
import com.sdk.common.messages.terminal.StopListsMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.services.DatabaseService;
import com.sdk.common.services.aria.AriaFileService;
import com.sdk.common.utils.FilesUtils;
import com.sdk.common.utils.TextPadUtils;
import com.sdk.common.utils.database.preferences.stoplists.OfflineLogPreferences;
import com.sdk.common.utils.database.room.stoplist.StopListDatabaseObject;
import com.sdk.common.utils.database.room.stoplist.StopListsDAO;
import com.sdk.common.utils.json.JsonUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class UpdateStopListsCommand extends AbstractCommand<SupplierDetails> {

    /**
     * Клонирующий конструктор.
     */
    public UpdateStopListsCommand(AbstractCommand source) {
        // Goes through the base class, which deep-copies lists and details.
        super(source);
    }

    @Override
    public long getTimeout() {
        // 300000 ms, five minutes, for downloads covering every listed type.
        return Timeouts.SYNC_TIMEOUT_MS;
    }

    @Override
    public TerminalMessage execute(Context context) {
        StopListsMessage answer = new StopListsMessage();

        answer.setCommandId(details.getCommandId());
        answer.setTerminalSN( AbstractTerminal.getInstance().getSN() );
        // Starts as success; each later failure overwrites it, so when several types fail only the
        // last code remains.
        answer.setErrorCode(ErrorCode.CommonError.ERROR_OK.code());

        // Null lists, unlike an empty list, end the command at once without touching the database
        // or preferences; an empty list still runs the sync, which then drops every stored type of
        // the supplier.
        if (details.getLists() == null) {
            answer.setErrorCode(StopListsErrorCode.STOP_LISTS_IS_NULL.code());
            return answer;
        } else {
            StopListsDAO dao = DatabaseService.getInstance().getService().stopListsDAO();
            syncStopLists(context, dao, answer);

            // Runs after the sync so the answer shows the rows it left, including those of types
            // that synced before another type failed.
            sendStopLists(answer, dao);

            boolean shouldPrint = OfflineLogPreferences.getInstance().isOfflineLogWasCalled(context);
            if (shouldPrint) {
                // The flag is cleared before the report is built, so it is acted on once even if
                // printing fails.
                OfflineLogPreferences.getInstance().setOfflineLogWasCalled(context, false);
                showOrPrintReport(context, dao);
            }
        }

        return answer;
    }

    /**
     * The change sets of a type are applied in their lastUpdate order, each set's removals and
     * additions before the next set's.
     */
    private void syncStopLists(Context context, StopListsDAO dao, StopListsMessage answer) {
        // This supplier's rows are read once, before any change, and findLastUpdate reuses them
        // for every record.
        List<StopListDatabaseObject> stopLists = dao.getBySuppler( details.getSupplier() );
        if (stopLists.isEmpty()) {
            // With no stored rows for this supplier, removeAll is called in place of the per-type
            // removal.
            dao.removeAll();
        } else {
            removeUnlistedTypes(stopLists, details.getLists(), dao);
        }

        final String fileName = "stop_list.new";
        String path = context.getFilesDir().getAbsolutePath();
        for (UpdateRecord updateRecord : details.getLists() ) {
            File downloadDir = null;
            Boolean success = null;
            // Example: stored rows of type A with stamps 100 and 300 give 300; an announced 300
            // skips the download, an announced 400 downloads with 300 as the starting stamp, and a
            // type with no rows asks from 0.
            long lastUpdate = findLastUpdate(updateRecord, stopLists);
            if (lastUpdate != updateRecord.getLastUpdate()) {
                downloadDir = new File(path, "conffiles");
                success = AriaFileService.getInstance().downloadStopList(details.getSupplier(), updateRecord.getType(), lastUpdate, downloadDir.getAbsolutePath(), fileName);
            }
            // success stays null when no download was needed, and that type is skipped without
            // touching the answer.
            if (success != null) {
                if (success) {
                    try {
                        final String folder = "unzip";
                        String destination = "conffiles" + "/" + folder;
                        File stopListFile = FilesUtils.getFile(context, "conffiles", fileName);
                        // The old unzip folder is deleted first so that files from an earlier
                        // archive are not applied again.
                        FilesUtils.deleteFile(context, "conffiles", folder);
                        boolean unzipped = FilesUtils.unzip(context, stopListFile, destination);

                        File conffiles = new File(downloadDir.getAbsolutePath(), folder);

                        File[] files = conffiles.listFiles();
                        if (unzipped) {
                            List<ChangeSet> sets = new ArrayList<>();
                            // Each file is read line by line and joined without separators, then
                            // parsed as one ChangeSet; files that parse to null are skipped.
                            for (int i = 0; i < files.length; i++) {
                                BufferedReader in = new BufferedReader(FilesUtils.getFileReader(context, destination, files[i].getName()));
                                StringBuilder jsonBuilder = new StringBuilder();
                                try {
                                    String line;
                                    while ((line = in.readLine()) != null) {
                                        jsonBuilder.append(line);
                                    }
                                } finally {
                                    in.close();
                                }

                                ChangeSet set = JsonUtils.fromJson2(jsonBuilder.toString(), ChangeSet.class);
                                if (set != null) {
                                    sets.add(set);
                                }
                            }
                            // A set without lastUpdate comes first.
                            Collections.sort(sets, (a, b) -> Long.compare(a.getLastUpdate() == null ? 0 : a.getLastUpdate(),
                                    b.getLastUpdate() == null ? 0 : b.getLastUpdate()));
                            // Within a set, removals by hash run before additions, so a hash
                            // removed and re-added in the same set stays stored.
                            for (ChangeSet set : sets) {
                                List<StopListDatabaseObject> inserts = new ArrayList<>();
                                if (set.getRemoved() != null) {
                                    for (int j = 0; j < set.getRemoved().size(); j++) {
                                        dao.removeByHash(set.getRemoved().get(j));
                                    }
                                }

                                if (set.getAdded() != null) {
                                    // Rows from one set share one local timestamp, and each
                                    // carries the announced stamp as its server stamp, so on the
                                    // next run findLastUpdate returns that stamp and the download
                                    // is skipped.
                                    long timestamp = System.currentTimeMillis();
                                    for (int j = 0; j < set.getAdded().size(); j++) {
                                        inserts.add(new StopListDatabaseObject(details.getSupplier(), updateRecord.getLastUpdate(), timestamp, updateRecord.getType(), set.getAdded().get(j)));
                                    }
                                }
                                addAll(dao, inserts);
                            }
                        } else {
                            // An unzip failure leaves this type's rows untouched and the loop goes
                            // on with the next record.
                            answer.setErrorCode(StopListsErrorCode.UNZIP_EXCEPTION.code());
                        }
                    } catch (IOException e) {
                        // All files are parsed before any set is applied, so a read error leaves
                        // this type's rows unchanged; the loop continues with the next record.
                        answer.setErrorCode(StopListsErrorCode.READ_FILE_EXCEPTION.code());
                    }
                } else {
                    // false means the download failed; the next record is still processed.
                    answer.setErrorCode(StopListsErrorCode.NETWORK_ERROR.code());
                }
            }
        }
    }

    /**
     * Example: stored rowids 3 and 7 give new rows 8, 9 and 10, and an empty table starts at 1;
     * the maximum is taken over every row that getAll returns, for all suppliers.
     */
    private static void addAll(StopListsDAO dao, List<StopListDatabaseObject> inserts) {
        if (!inserts.isEmpty()) {
            // rowid is written as given (INSERT OR REPLACE), so each new row takes the next free id.
            int nextRowId = 1;
            for (StopListDatabaseObject stored : dao.getAll()) {
                nextRowId = Math.max(nextRowId, stored.getRowId() + 1);
            }
            for (StopListDatabaseObject insert : inserts) {
                insert.setRowId(nextRowId++);
            }
            dao.addAll(inserts);
        }
    }

    /**
     * Each stored type of this supplier that the details no longer list is passed to
     * removeByType.
     */
    private void removeUnlistedTypes(List<StopListDatabaseObject> stopLists, List<UpdateRecord> updates, StopListsDAO dao) {
        // Remembers types already removed, so a type with many stored rows is removed only once.
        Set<String> removed = new HashSet<>();
        for (int i=0; i<stopLists.size(); i++){
            boolean unlisted = true;
            for (int j=0; j<updates.size(); j++){
                if (stopLists.get(i).getType().equals(updates.get(j).getType())) {
                    unlisted = false;
                }
            }
            if (unlisted && removed.add(stopLists.get(i).getType())) {
                dao.removeByType(stopLists.get(i).getType());
            }
        }
    }

    /**
     * Largest stored server stamp for the record's type, or 0 when none is stored; stamps of 0 or
     * below also read as 0.
     */
    private long findLastUpdate(UpdateRecord updateRecord, List<StopListDatabaseObject> stopLists ) {
        long lastUpdate = 0;
        for (int i=0; i<stopLists.size(); i++) {
            if (stopLists.get(i).getType().equals(updateRecord.getType()) && lastUpdate < stopLists.get(i).getServerLastUpdate()) {
                lastUpdate = stopLists.get(i).getServerLastUpdate();
            }
        }
        return lastUpdate;
    }

    /**
     * Reads back after the sync so the answer shows what is stored: one record per type, with the
     * newest server stamp among its rows.
     */
    private void sendStopLists(StopListsMessage answer, StopListsDAO dao) {
        SupplierDetails supplierDetails = new SupplierDetails();
        List<StopListDatabaseObject> stopLists = dao.getBySuppler( details.getSupplier() );

        // LinkedHashMap keeps types in first-seen order and merge with Math::max keeps the newest
        // stamp, e.g. rows (A,100), (B,50), (A,300) give A with 300, then B with 50.
        Map<String, Long> newestByType = new LinkedHashMap<>();
        for (int i=0; i<stopLists.size(); i++) {
            newestByType.merge(stopLists.get(i).getType(), stopLists.get(i).getServerLastUpdate(), Math::max);
        }
        List<UpdateRecord> updates = new ArrayList<>();
        for (Map.Entry<String, Long> entry : newestByType.entrySet()) {
            // The stamp goes first, then the type.
            updates.add(new UpdateRecord(entry.getValue(), entry.getKey()));
        }

        supplierDetails.setSupplier(details.getSupplier());
        supplierDetails.setLists(updates);

        answer.setStopLists(supplierDetails);
    }

    /**
     * Builds a 32-column text block; the operation count is always "0", and the stop-list line
     * shows IS_MISSING when getAll finds no rows for any supplier, otherwise the current time
     * rather than any stored stamp.
     */
    private String buildReport(StopListsDAO dao) {
        StringBuilder report = new StringBuilder();

        List<StopListDatabaseObject> stopLists = dao.getAll();

        report.append("================================").append("\r\n");
        report.append(TextPadUtils.padBetween(Translator.getInstance().get("OPERATION_COUNT"), "0",32)).append("\r\n");
        if (stopLists.isEmpty()) {
            report.append(TextPadUtils.padBetween(Translator.getInstance().get("STOP_LISTS"), Translator.getInstance().get("IS_MISSING"),32)).append("\r\n");
        } else {
            SimpleDateFormat formatter = new SimpleDateFormat("MM.dd.yyyy HH:mm", Locale.getDefault());
            report.append(TextPadUtils.padBetween(Translator.getInstance().get("STOP_LISTS"), formatter.format(new Date(System.currentTimeMillis())), 32)).append("\r\n");
        }
        // The closing rule is followed by seven CRLF pairs, leaving six blank lines.
        report.append("================================").append("\r\n").append("\r\n").append("\r\n").append("\r\n").append("\r\n").append("\r\n").append("\r\n");

        return report.toString();
    }

    /**
     * The form always gets the STOP_LISTS_WAS_UPLOADED text; under the Emulator resource prefix,
     * the report is added as a second option instead of being printed. Printing comes before
     * showForm, so a PrintException skips the form too.
     */
    private void showOrPrintReport(final Context context, StopListsDAO dao) {
        try {
            final String report = buildReport(dao);

            List<Option> options = new ArrayList<>();

            options.add(createOption("check", new Option.Params(){{
                setParamId("CHECK_VALUE");
                setValue(Translator.getInstance().get("STOP_LISTS_WAS_UPLOADED"));
            }}));

            if (ResourceConfig.getResourcePrefix().equals("Emulator")) {
                options.add(createOption("check", new Option.Params(){{
                    setParamId("CHECK_VALUE");
                    setValue(report);
                }}));
            } else {
                AbstractTerminal.getInstance().getPrinter().print(context, report);
            }
            AbstractLogic.getInstance().showForm(189, options, Timeouts.SHORT_TIMEOUT_MS);
        } catch (PrintException e) {
            // ду ноттинг
        }
    }

    private Option createOption( String idName, final Option.Params param ) {
        Option option = new Option();
        String resourceName = ResourceConfig.getResourceName();
        // Control ids take the form resource name, ":id/", idName, e.g. "check" under resource
        // name R gives "R:id/check".
        option.setControlId(resourceName+":id/"+idName);
        option.setParams(new ArrayList<Option.Params>(){{add(param);}});

        return option;
    }

    @Override
    public UpdateStopListsCommand copy() {
        // Built through the cloning constructor, so lists and details are copied deeply.
        return new UpdateStopListsCommand(this);
    }

    /**
     * Codes 1 to 4 under the stop-list module, packed by code() as 1000 × module + value.
     */
    enum StopListsErrorCode implements ErrorCode {
        STOP_LISTS_IS_NULL(1),
        NETWORK_ERROR(2),
        READ_FILE_EXCEPTION(3),
        UNZIP_EXCEPTION(4);

        private final int code;

        private StopListsErrorCode(int code) {
            this.code = code;
        }

        @Override
        public ModuleCode getModuleCode() {
            return ModuleCode.MODULE_UPDATE_STOP_LISTS;
        }

        @Override
        public int getValue() {
            return code;
        }

        @Override
        public String code() {
            int moduleCode = getModuleCode().getValue();
            return String.valueOf(1000 * moduleCode + getValue());
        }
    }
}
