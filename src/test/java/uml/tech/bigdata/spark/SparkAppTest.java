/*
 * Runs the DAY, UPDATE, UPDATE-N, MONTH and ALL-NEARLY jobs through SparkApp.main, then reads the
 * resulting tables with a JdbcTemplate on the alarm data source. Helpers build raw JSON lines,
 * recreate tables and insert rows with chosen ids and end times, so most assertions compare sorted
 * id lists or '|'-joined rows. The two bad starts run in a child JVM, so their exit status and
 * output can be checked.
 */
package uml.tech.bigdata.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.StrUtil;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import uml.tech.bigdata.ConfigServer;
import uml.tech.bigdata.constant.Constants;

/**
 * Each job started through SparkApp.main, on data the test writes: raw lines under getCanDir,
 * rows in the alarm and registry databases of application.properties.
 */
public class SparkAppTest {
    /**
     * Window lengths in days; nearly(offset) turns each into the name of its window table.
     */
    private static final int[] WINDOWS = {3, 7, 30, 90, 180};
    private static JdbcTemplate alarmDb;

    @BeforeClass
    public static void connect() {
        ConfigServer.start();
        // ConfigServer.start() comes first because reaching SparkApp.applicationContext loads
        // SparkApp's configuration.
        alarmDb = new JdbcTemplate(SparkApp.applicationContext.getBean("alarmDataSource", DataSource.class));
    }

    @Test
    public void dayTurnsRawLinesIntoAlarmRows() {
        JdbcTemplate nrvpDb = new JdbcTemplate(SparkApp.applicationContext.getBean("nrvpDataSource", DataSource.class));
        nrvpDb.update("DELETE FROM vehicle_bind WHERE did IN ('D1', 'D2')");
        // D1 has a bind before the day and one after it; D2 has an old bind and one made at 09:15
        // on the day. The expected rows show VIN1 for D1 and VIN2 for D2, so a bind made later
        // that same day still applies, while one after the day does not.
        nrvpDb.update("INSERT INTO vehicle_bind VALUES ('D1', 'VIN1', '2022-01-01 00:00:00'),"
                + " ('D1', 'VINX', '2022-03-01 00:00:00'), ('D2', 'VIN2OLD', '2021-01-01 00:00:00'),"
                + " ('D2', 'VIN2', '2022-02-15 09:15:00')");
        // D1 shows how spans end: an alarm runs from the first line that carries it to the first
        // later line without it, taking that line's time and position. 520192_31 and the
        // removeAlarm "1" alarm end at 08:10, and A1 ends at 08:20. The D2 line at 09:10 has no
        // lat key and leaves no trace, so D2 has no A1 row and 520192_31 runs unbroken from 09:00
        // to 09:30. D3's 10:00 line with empty coordinates still opens A1, but the row takes its
        // start position from the 10:10 line.
        writeRaw("20220215",
                raw("D1", "U1", "20220215080000", "116.1,\"lat\":39.1,\"alarm\":\"A1\",\"spnFmi\":\"520192_31\",\"removeAlarm\":\"1\""),
                raw("D1", "U1", "20220215081000", "116.2,\"lat\":39.2,\"alarm\":\"A1\",\"removeAlarm\":\"0\""),
                raw("D1", "U1", "20220215082000", "116.3,\"lat\":39.3"),
                raw("D2", "U2", "20220215090000", "117.1,\"lat\":40.1,\"spnFmi\":\"520192_31\""),
                raw("D2", "U2", "20220215093000", "117.2,\"lat\":40.2,\"spnFmi\":\"520192_31\""),
                raw("D2", "U2", "20220215091000", "117.5,\"alarm\":\"A1\""),
                raw("D3", "U1", "20220215100000", "\"\",\"lat\":\"\",\"alarm\":\"A1\""),
                raw("D3", "U1", "20220215101000", "116.4,\"lat\":39.4"));
        // More than 32 input files, so the job runs more than 32 partitions.
        for (int i = 1; i <= 32; i++) {
            // Each extra file holds one line with no fields, so it adds partitions but no rows.
            FileUtil.writeUtf8String("{}", new File(SparkApp.getCanDir("20220215"), "part-" + i));
        }

        SparkApp.main(new String[]{"DAY", "20220215", "40"});

        // ORDER BY 1 sorts the joined text; CONCAT_WS skips NULLs, so D3, which has no bind, has
        // no vin field.
        assertEquals(Arrays.asList(
                "D1|520192_31|coolant too hot|2|U1 engine fault|VIN1|2022-02-15 08:00:00|2022-02-15 08:10:00|116.1|39.1|116.2|39.2",
                "D1|A1|low oil pressure|1|warning|VIN1|2022-02-15 08:00:00|2022-02-15 08:20:00|116.1|39.1|116.3|39.3",
                "D1|EC00000000O17000101|terminal removed|3|terminal alarm|VIN1|2022-02-15 08:00:00|2022-02-15 08:10:00|116.1|39.1|116.2|39.2",
                "D2|520192_31|coolant hot|1|engine fault|VIN2|2022-02-15 09:00:00|2022-02-15 09:30:00|117.1|40.1|117.2|40.2",
                "D3|A1|low oil pressure|1|warning|2022-02-15 10:00:00|2022-02-15 10:10:00|116.4|39.4"),
                alarmDb.queryForList("SELECT CONCAT_WS('|', did, code, name, level, type, vin, start_time, end_time,"
                        + " start_lon, start_lat, end_lon, end_lat) FROM agri_alarm_20220215 ORDER BY 1", String.class));
    }

    @Test
    public void updateRebuildsYesterdayAndRollsWindows() {
        DateTime yesterday = DateUtil.yesterday();
        String day = yesterday.toString(Constants.DAY_FORMAT);
        String date = yesterday.toDateStr();
        // The second line has no alarm, so A1 runs from 08:00 to 09:00 on the day before today.
        writeRaw(day, raw("UPD", "U1", day + "080000", "116.1,\"lat\":39.1,\"alarm\":\"A1\""),
                raw("UPD", "U1", day + "090000", "116.2,\"lat\":39.2"));
        // Each window gets row 1, ending on that day, and row 2, ending the day before it.
        for (int offset : WINDOWS) {
            String window = recreate(nearly(offset));
            put(window, 1, date + " 10:00:00");
            put(window, 2, DateUtil.offsetDay(yesterday, -1).toDateStr() + " 12:00:00");
        }
        // In agri_alarm, row 3 has no end time, row 4 ends on that day and row 5 ends tomorrow.
        alarmDb.update("DELETE FROM agri_alarm");
        put(Constants.AGRI_ALARM, 3, null);
        put(Constants.AGRI_ALARM, 4, date + " 11:00:00");
        put(Constants.AGRI_ALARM, 5, DateUtil.tomorrow().toDateStr() + " 12:00:00");

        SparkApp.main(new String[]{"UPDATE", day, "2"});

        // The id of the rebuilt raw alarm is only known after the run, so it is looked up by its
        // end time.
        Long rawId = alarmDb.queryForObject("SELECT id FROM agri_alarm_" + day
                + " WHERE did = 'UPD' AND code = 'A1' AND end_time = ?", Long.class, date + " 09:00:00");
        // Row 4 moves from agri_alarm into the day table next to the rebuilt alarm, so the id
        // order depends on rawId.
        List<Long> dayIds = sorted(4L, rawId);
        assertEquals(dayIds, ids(Constants.AGRI_ALARM_DAY_PRE + day));
        for (int offset : WINDOWS) {
            // Row 1, which ended on that day, is replaced by the rebuilt day's rows, while row 2
            // from the day before stays.
            assertEquals(sorted(2L, 4L, rawId), ids(nearly(offset)));
        }
        // Rows with no end time or a later end time stay in agri_alarm.
        assertEquals(Arrays.asList(3L, 5L), ids(Constants.AGRI_ALARM));
    }

    @Test
    public void updateNArchivesAgriAlarmAndRollsWindows() {
        alarmDb.update("DELETE FROM agri_alarm");
        put(Constants.AGRI_ALARM, 11, "2021-06-10 10:00:00");
        put(Constants.AGRI_ALARM, 12, null);
        put(Constants.AGRI_ALARM, 13, "2021-06-11 08:00:00");
        for (int offset : WINDOWS) {
            String window = recreate(nearly(offset));
            put(window, 14, "2021-06-01 12:00:00");
            put(window, 15, "2021-06-09 12:00:00");
        }

        SparkApp.main(new String[]{"UPDATE-N", "20210610", "2"});

        assertEquals(Arrays.asList(11L), ids("agri_alarm_20210610"));
        assertEquals(Arrays.asList(12L, 13L), ids(Constants.AGRI_ALARM));
        // Counted from 2021-06-10, row 15 (06-09) is one day back and row 14 (06-01) is nine days
        // back, so 14 drops out of the 3 and 7 day windows and stays in the longer ones; row 11 is
        // added to every window.
        Map<Integer, List<Long>> expected = Map.of(3, Arrays.asList(11L, 15L), 7, Arrays.asList(11L, 15L),
                30, Arrays.asList(11L, 14L, 15L), 90, Arrays.asList(11L, 14L, 15L), 180, Arrays.asList(11L, 14L, 15L));
        for (int offset : WINDOWS) {
            assertEquals(expected.get(offset), ids(nearly(offset)));
        }
    }

    @Test
    public void monthCountsExistingDayTablesAndRerunReplaces() {
        // No table exists for 2021-03-02, and the counts come only from the two day tables: M1/A1
        // appears three times (31, 32, 34).
        put(recreate("agri_alarm_20210301"), 31, "2021-03-01 10:00:00", "M1", "A1");
        put("agri_alarm_20210301", 32, "2021-03-01 11:00:00", "M1", "A1");
        put("agri_alarm_20210301", 33, "2021-03-01 12:00:00", "M1", "B1");
        put(recreate("agri_alarm_20210303"), 34, "2021-03-03 10:00:00", "M1", "A1");
        put("agri_alarm_20210303", 35, "2021-03-03 11:00:00", "M2", "A1");
        List<String> expected = Arrays.asList("M1|A1|3", "M1|B1|1", "M2|A1|1");

        // The second run must give the same rows, so a rerun replaces the month's counts instead
        // of adding to them.
        for (int run = 0; run < 2; run++) {
            SparkApp.main(new String[]{"MONTH", "20210315", "2"});
            assertEquals(expected, alarmDb.queryForList("SELECT CONCAT_WS('|', did, code, alarm_count)"
                    + " FROM agri_alarm_statistics WHERE month = '202103' ORDER BY 1", String.class));
        }
    }

    @Test
    public void allNearlyRebuildsWindowsFromEarlierDayTables() {
        DateTime day = DateUtil.parse("20200701");
        // Creates empty day tables for 20200701 and the 179 days before it.
        for (int back = 0; back < 180; back++) {
            recreate(Constants.AGRI_ALARM_DAY_PRE + DateUtil.offsetDay(day, -back).toString(Constants.DAY_FORMAT));
        }
        put("agri_alarm_20200701", 25, "2020-07-01 10:00:00");
        put("agri_alarm_20200630", 21, "2020-06-30 10:00:00");
        put("agri_alarm_20200629", 22, "2020-06-29 10:00:00");
        put("agri_alarm_20200621", 23, "2020-06-21 10:00:00");
        put("agri_alarm_20200323", 24, "2020-03-23 10:00:00");
        put(recreate(nearly(3)), 26, "2020-06-30 10:00:00");

        SparkApp.main(new String[]{"ALL-NEARLY", "20200701", "2"});

        // Row 25 sits in the run day's own table and is left out. Rows 21 and 22 are one and two
        // days back, row 23 is ten days back, and row 24 is 100 days back, so each only enters the
        // windows at least that long. Row 26 disappears, so the 3 day window is rebuilt rather
        // than added to.
        Map<Integer, List<Long>> expected = Map.of(3, Arrays.asList(21L, 22L), 7, Arrays.asList(21L, 22L),
                30, Arrays.asList(21L, 22L, 23L), 90, Arrays.asList(21L, 22L, 23L), 180, Arrays.asList(21L, 22L, 23L, 24L));
        for (int offset : WINDOWS) {
            assertEquals(expected.get(offset), ids(nearly(offset)));
        }
    }

    @Test
    public void delExpiredByUpdateTimeKeepsLaterRows() {
        String table = recreate("agri_alarm_update_time_test");
        alarmDb.update("INSERT INTO " + table + " (id, update_time) VALUES (41, '2021-01-01 00:00:00'),"
                + " (42, '2021-01-02 00:00:00'), (43, '2021-01-03 00:00:00')");
        // Rows 41 and 42 end at or before the cutoff and are deleted; only 43, which is later,
        // remains.
        SparkApp.alarmMapper.delExpiredByUpdateTime(table, "2021-01-02 00:00:00");
        assertEquals(Arrays.asList(43L), ids(table));
    }

    @Test
    public void badStartsExitWithOne() throws Exception {
        // With only two arguments the run must exit with status 1 and print the argument message.
        assertExit("请输入正确参数", "DAY", "20220215");
        // A MONTH run for the current day must be refused with the date message.
        assertExit("输入日期超时", "MONTH", DateUtil.today().replace("-", ""), "2");
    }

    private static void assertExit(String message, String... args) throws Exception {
        // The child JVM runs the same java binary and classpath, plus the parent's --add-opens
        // flags and spark.* properties.
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path")));
        ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
                .filter(arg -> arg.startsWith("--add-opens")).forEach(cmd::add);
        System.getProperties().stringPropertyNames().stream().filter(key -> key.startsWith("spark."))
                .forEach(key -> cmd.add("-D" + key + "=" + System.getProperty(key)));
        cmd.add(SparkApp.class.getName());
        cmd.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Output is merged with stderr and read to its end before waitFor, since a full pipe would
        // otherwise stall the child.
        String out = IoUtil.read(process.getInputStream(), StandardCharsets.UTF_8);
        assertEquals(out, 1, process.waitFor());
        assertTrue(out, out.contains(message));
    }

    private static String raw(String did, String userCode, String gpsTime, String lonAndMore) {
        // lonAndMore is spliced in raw after "lon":, so callers pass the lon value and any further
        // fields as JSON text and must keep the result valid.
        return "{\"deviceId\":\"" + did + "\",\"userCode\":\"" + userCode + "\",\"gpsTime\":\"" + gpsTime
                + "\",\"lon\":" + lonAndMore + "}";
    }

    private static void writeRaw(String day, String... lines) {
        File dir = new File(SparkApp.getCanDir(day));
        // Deletes the directory first, so files from earlier runs add no lines; anything else
        // written there has to come after this call.
        FileUtil.del(dir);
        FileUtil.writeUtf8Lines(Arrays.asList(lines), new File(dir, "part-00000"));
    }

    private static String nearly(int offset) {
        return StrUtil.format(Constants.AGRI_ALARM_NEARLY_FORMAT, offset);
    }

    /**
     * Drops and creates the table, leaving it empty with the alarm schema.
     */
    private static String recreate(String table) {
        SparkApp.alarmMapper.dropTable(table);
        SparkApp.alarmMapper.createAlarmTable(table);
        return table;
    }

    private static void put(String table, long id, String endTime) {
        // Defaults to did "T" and code "A1"; a null endTime stores NULL.
        put(table, id, endTime, "T", "A1");
    }

    private static void put(String table, long id, String endTime, String did, String code) {
        alarmDb.update("INSERT INTO " + table + " (id, did, code, end_time) VALUES (?, ?, ?, ?)", id, did, code, endTime);
    }

    private static List<Long> ids(String table) {
        return alarmDb.queryForList("SELECT id FROM " + table + " ORDER BY id", Long.class);
    }

    private static List<Long> sorted(Long... ids) {
        // Sorts the varargs array in place, so the returned list is in ascending order.
        Arrays.sort(ids);
        return Arrays.asList(ids);
    }
}
