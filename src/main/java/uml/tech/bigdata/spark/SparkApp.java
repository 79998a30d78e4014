/*
 * Spark batch job, chosen by a tag argument, that rebuilds daily alarm tables from device records
 * and keeps the rolling window tables and a month statistics table in step with them. For DAY and
 * UPDATE, processDay reads one day's text lines, mapFunc keeps the needed fields, records are
 * grouped per device and user code, and each group is replayed in time order to turn alarm code
 * lists into start and end intervals, which dealWithAlarm writes as AlarmBean rows. The other
 * steps only call the mappers, moving rows between agri_alarm, the day tables and the window
 * tables. All state is held in static fields.
 */
package uml.tech.bigdata.spark;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUnit;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.Snowflake;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.StaticLog;
import cn.hutool.setting.dialect.Props;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.spark.SparkConf;
import org.apache.spark.TaskContext;
import org.apache.spark.api.java.JavaSparkContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import scala.Tuple2;

import uml.tech.bigdata.bean.AlarmBean;
import uml.tech.bigdata.constant.Constants;
import uml.tech.bigdata.mapper.AlarmMapper;
import uml.tech.bigdata.mapper.AlarmStatisticsMapper;
import uml.tech.bigdata.nrvpMapper.NrvpMapper;
import uml.tech.bigdata.sdkconfig.AlarmSdk;
import uml.tech.bigdata.sdkconfig.EngineAlarmSdk;
import uml.tech.bigdata.sdkconfig.ProtocolSdk;

public class SparkApp {

    //读取配置文件
    public static Props props = new Props("application.properties");

    /**
     * Static, so every JVM that loads SparkApp starts its own Spring context from the spring-*.xml
     * files on the classpath and takes its own mapper beans from it. This includes executors whose
     * tasks run mapFunc or the partition code. Static fields are not shipped from the driver.
     */
    public static ClassPathXmlApplicationContext applicationContext =
            new ClassPathXmlApplicationContext(new String[]{"classpath*:spring-*.xml"});
    public static AlarmMapper alarmMapper = applicationContext.getBean(AlarmMapper.class);
    public static AlarmStatisticsMapper statisticsMapper = applicationContext.getBean(AlarmStatisticsMapper.class);
    public static NrvpMapper nrvpMapper = applicationContext.getBean(NrvpMapper.class);

    /**
     * Built from URLs and cron strings in application.properties; mapFunc uses protocolSdk, and
     * dealWithAlarm uses the other two clients for alarm names, levels and types.
     */
    private static final ProtocolSdk protocolSdk = new ProtocolSdk(props.getStr("config.protocol.url"),
            props.getStr("config.protocol.cron"));
    private static final AlarmSdk alarmSdk = new AlarmSdk(props.getStr("config.alarm.url"),
            props.getStr("alarm.type.url"), props.getStr("config.alarm.cron"));
    private static EngineAlarmSdk engineAlarmSdk = new EngineAlarmSdk(props.getStr("config.spn_fmi.url"),
            props.getStr("alarm.type.url"), props.getStr("config.spn_fmi.cron"));

    /**
     * Alarm code that processDay opens and closes from field 4353, not from the 2810 or 5176 code
     * lists.
     */
    private static final String TERMINAL_REMOVE_ALARM_CODE = "EC00000000O17000101";


    /**
     * Expects <tag> <yyyyMMdd day> <numPartitions>. Only processDay reads the partition count, but
     * every tag needs all three arguments, and any other count exits with status 1. With no
     * arguments, it runs on a local master.
     */
    public static void main(String[] args) {

        SparkConf sparkConf = new SparkConf();

        if (args.length == 0) {
            sparkConf.setAppName("SparkApp")
                    .setMaster("local[*]");
            //测试参数
            args = testArgs();
        } else if (3 != args.length) {
            StaticLog.error("请输入正确参数:<tag> <today> <numPartition> ");
            System.exit(1);
        }
        //<tag>
        String tag = args[0];
        // <today> 当前日期
        String dayTime = args[1];


        // Created before the switch even for tags that never use Spark; a tag that matches no case
        // only starts and stops this context.
        final JavaSparkContext jsc = new JavaSparkContext(sparkConf);

        //缩短时间-合并当天数据到agri_alarm_yyyyMMdd,并按照缩短日期,将数据分别插入时间到agri_alarm_nearly_num_days表中
        switch (tag) {
            case "DAY":
                //历史存放的天
                processDay(args, dayTime, jsc);
                break;
            // There is no break after the updateDay calls, so UPDATE also runs every UPDATE-N step
            // below.
            case "UPDATE":
                //每日更新,缩短时间
                processDay(args, dayTime, jsc);
                updateDay(dayTime, 3);
                updateDay(dayTime, 7);
                updateDay(dayTime, 30);
                updateDay(dayTime, 90);
                updateDay(dayTime, 180);
            // insertIntoYesterday has to come first, because updateNearlyTable copies from the day
            // table that it has just rebuilt.
            case "UPDATE-N":
                //插入昨日数据
                insertIntoYesterday(dayTime);
                //更新缩短表
                updateNearlyTable(dayTime, 3);
                updateNearlyTable(dayTime, 7);
                updateNearlyTable(dayTime, 30);
                updateNearlyTable(dayTime, 90);
                updateNearlyTable(dayTime, 180);
                break;
            //每月统计
            case "MONTH":
                //是否有插入日表,有则写入月表
                insertMonthStatistics(dayTime);
                break;
            // Rebuilds each window from scratch out of the day tables before the given day.
            case "ALL-NEARLY":
                //从日表
                insertIntoByDay(dayTime, 3);
                insertIntoByDay(dayTime, 7);
                insertIntoByDay(dayTime, 30);
                insertIntoByDay(dayTime, 90);
                insertIntoByDay(dayTime, 180);
                break;
        }
        jsc.stop();
    }

    /**
     * 月统计
     *
     * @param dayTime 截止日期
     */
    private static void insertMonthStatistics(String dayTime) {
        // Gets the names of the day tables from the month's first day up to its last day if the
        // month is over, otherwise up to yesterday.
        List<String> dayTableList = new ArrayList<>();

        //截止时间 昨天
        DateTime todayDate = DateUtil.parse(dayTime, Constants.DAY_FORMAT);
        DateTime yesterday = DateUtil.yesterday();
        // DateUtil.yesterday() keeps the current time of day while dayTime parses to midnight. So,
        // whatever time the job runs, the latest day accepted is yesterday; today or any later day
        // exits with status 1.
        if (todayDate.getTime() - yesterday.getTime() > 0) {
            StaticLog.error("输入日期超时：" + dayTime);
            System.exit(1);
        }

        DateTime monthStart = DateUtil.beginOfMonth(todayDate);
        // yyyyMM key of the month, given to delOldData and insertIntoStatisticsFromDay.
        String monthStartStr = monthStart.toString(Constants.MONTH_FORMAT);

        DateTime monthEnd = DateUtil.endOfMonth(todayDate);

        // Built before the loops because offset below moves monthStart itself forward; read
        // afterwards, it would name the last day added.
        String start = Constants.AGRI_ALARM_DAY_PRE +
                monthStart.toString(Constants.DAY_FORMAT);

        dayTableList.add(Constants.AGRI_ALARM_DAY_PRE +
                monthStart.toString(Constants.DAY_FORMAT));
        //month结束时间不晚于昨天,表明当月已过完 ->
        if (DateUtil.isIn(monthEnd, monthStart, yesterday)) {
            //月开始时间<月结束时间
            while (DateUtil.between(monthStart, monthEnd, DateUnit.DAY) > 0) {
                monthStart.offset(DateField.DAY_OF_MONTH, 1);
                dayTableList.add(Constants.AGRI_ALARM_DAY_PRE +
                        monthStart.toString(Constants.DAY_FORMAT));

            }
        } else {
            //月开始时间<昨天
            while (DateUtil.between(monthStart, yesterday, DateUnit.DAY) > 0) {
                monthStart.offset(DateField.DAY_OF_MONTH, 1);
                dayTableList.add(Constants.AGRI_ALARM_DAY_PRE +
                        monthStart.toString(Constants.DAY_FORMAT));

            }
        }
        //判断表是否存在,过滤 删除表名.
        dayTableList.removeIf(table -> StrUtil.isBlank(statisticsMapper.checkTableExist(table)));
        //先删除表中的数据 如果月份表里面存在则删除
        statisticsMapper.delOldData(monthStartStr);
        //从日表中插入数据
        statisticsMapper.insertIntoStatisticsFromDay(dayTableList, start, monthStartStr);
    }

    /**
     * Rebuilds the day table from agri_alarm over the day's range and then calls
     * delExpiredByEndTime on agri_alarm with the day's end. For 20220227, the range runs from
     * 2022-02-27 00:00:00 to 2022-02-27 23:59:59.
     */
    private static void insertIntoYesterday(String dayTime) {
        String tableName = Constants.AGRI_ALARM_DAY_PRE + dayTime;
        createAlarmTable(tableName);

        // dayTime must have at least 8 characters in yyyyMMdd form, or substring throws
        // StringIndexOutOfBoundsException.
        String dateTimeStr = dayTime.substring(0, 4) + "-"
                + dayTime.substring(4, 6) + "-"
                + dayTime.substring(6, 8);

        alarmMapper.insertFromAlarm(tableName, dateTimeStr + " 00:00:00", dateTimeStr + " 23:59:59");
        alarmMapper.delExpiredByEndTime(Constants.AGRI_ALARM, dateTimeStr + " 23:59:59");
    }


    /**
     * Passes one window table a cut time of dayTime minus (offset - 2) days at midnight, then
     * appends the whole day table to it. For 20220227, offset 3 gives 2022-02-26 00:00:00 and
     * offset 7 gives 2022-02-22 00:00:00.
     */
    private static void updateNearlyTable(String dayTime, Integer offset) {

        // DateUtil.parse recognises the 8-digit yyyyMMdd form and gives midnight of that day.
        DateTime dateTime = DateUtil.parse(dayTime);
        String tableName = Constants.AGRI_ALARM_DAY_PRE + dayTime;
        String toTableName = StrUtil.format(Constants.AGRI_ALARM_NEARLY_FORMAT, offset);

        //删除过期数据, 向前偏移 offset-2 天
        alarmMapper.delExpiredByEndTime(toTableName, dateTime.offset(DateField.DAY_OF_YEAR, -offset + 2).toString("yyyy-MM-dd HH:mm:ss"));
        alarmMapper.insertFromDay(toTableName, tableName);
    }


    /**
     * 更新缩短日期处理
     */
    private static void updateDay(String dayTime, Integer offset) {
        DateTime dateTime = DateUtil.parse(dayTime);

        String dateTimeStr = dayTime.substring(0, 4) + "-"
                + dayTime.substring(4, 6) + "-"
                + dayTime.substring(6, 8);

        // The test below keeps days from midnight of yesterday minus (offset - 2) days up to
        // yesterday at the current time. Run on the 28th at 10:00 with offset 3, only the 26th and
        // 27th pass, and any other day leaves both tables untouched. Each window that passes
        // copies the day table into agri_alarm once more.
        String tableName = StrUtil.format(Constants.AGRI_ALARM_NEARLY_FORMAT, offset);
        //只更新 offset 天范围以内的日期
        if (dateTime.isBeforeOrEquals(DateUtil.yesterday()) &&
                dateTime.isAfterOrEquals(DateUtil.beginOfDay(DateUtil.yesterday()).offset(DateField.DAY_OF_YEAR, -offset + 2))) {
            alarmMapper.delByDay(tableName, dateTimeStr + " 00:00:00", dateTimeStr + " 23:59:59");
            // Into agri_alarm, not the window: UPDATE goes on into insertIntoYesterday, which
            // recreates the day table from agri_alarm, and updateNearlyTable adds it to each window.
            alarmMapper.insertFromDay(Constants.AGRI_ALARM, Constants.AGRI_ALARM_DAY_PRE + dayTime);
        }
    }

    /**
     * Rebuilds the day table from the day's input files and writes AlarmBean rows in batches per
     * partition. It stops jsc before returning.
     */
    private static void processDay(String[] args, String dayTime, JavaSparkContext jsc) {
        String tableName = Constants.AGRI_ALARM_DAY_PRE + dayTime;
        //处理数据
        //1.创建表
        createAlarmTable(tableName);
        //2.分区数
        int numPartitions = Integer.parseInt(args[2]);
        // coalesce merges partitions without a shuffle, so a numPartitions above the input's
        // partition count leaves that count unchanged. Lines that mapFunc turns into null are
        // filtered out, and reduceByKey concatenates the one-element arrays, so each key ends up
        // with all of its records for the day.
        jsc.textFile(getCanDir(dayTime))
                .coalesce(numPartitions)
                //key 是设备id_用户编码 value是数据str
                .mapToPair(SparkApp::mapFunc)
                //过滤掉空数据
                .filter(Objects::nonNull)
                .reduceByKey((left, right) -> ArrayUtil.addAll(left, right))
                .foreachPartition(part -> {
                    // 以分区id生成雪花id
                    int partitionId = TaskContext.get().partitionId();
                    // Hutool accepts worker and data center ids 0 to 31, so partitionId is spread
                    // over both: partitions 0 to 31 keep workerId 1, and each distinct pair keeps
                    // ids from different partitions apart (up to 992 partitions).
                    Snowflake snowflake = IdUtil.getSnowflake(1 + partitionId / 32, partitionId % 32);
                    //入库集合
                    List<AlarmBean> insertList = CollUtil.newArrayList();
                    //处理数据
                    part.forEachRemaining(tup -> {
                        // The key is did_3003 from mapFunc: did is the text before the first
                        // underscore, and userCode is the text after it, up to any second one.
                        String did = tup._1.split("_")[0];//设备id
                        String userCode = tup._1.split("_")[1];//用户编码
                        //跟以前的记录-> 进行处理
                        //当前时间告警
                        Map<String, String> currAlarms = MapUtil.newHashMap();
                        //要删掉的,结束告警-> 更新时间.
                        Map<String, String> finishedAlarms = MapUtil.newHashMap();
                        //数据按时间排序.
                        List<String> dataList = CollUtil.newArrayList(tup._2);
                        // The 3014 time strings are compared as text, not parsed. The replay below
                        // depends on this order to pair each code's start with the first later
                        // record that no longer lists it.
                        dataList.sort(Comparator.comparing(o -> JSONUtil.toBean(o, Map.class).get("3014")
                                .toString()));
                        //数据遍历
                        dataList.stream().map(s -> JSONUtil.toBean(s, Map.class)).forEach(map -> {
                            //处理告警
                            finishedAlarms.putAll(currAlarms);
                            // finishedAlarms has just been given every open code. Each code seen
                            // again in this record is removed from it below, so whatever is left
                            // has ended at this record.
                            Object alarms = map.get("2810");
                            Object spnFmi = map.get("5176");
                            Object lon = map.get("2602");
                            Object lat = map.get("2603");
                            // gpsTime, lon and lat also make up the open-alarm value
                            // gpsTime_lon_lat, which dealWithAlarm splits back into the start time
                            // and start coordinates.
                            String gpsTime = map.get("3014").toString();
                            //value
                            String value = StrUtil.format("{}_{}_{}", gpsTime, lon, lat);
                            //code
                            if (alarms == null || StrUtil.isBlank(alarms.toString())) {
                                // The 2810 and 5176 code lists are merged into one '|'-separated
                                // list. Either list may stand alone, and if both are missing,
                                // alarms stays null.
                                alarms = spnFmi;
                            } else {
                                if (spnFmi != null && StrUtil.isNotBlank(spnFmi.toString())) {
                                    alarms = alarms + "|" + spnFmi;
                                }
                            }
                            //终端报警移除标识
                            if (map.containsKey("4353")) {
                                // A 4353 of "1" opens the terminal alarm or keeps it open. With
                                // 4353 present and any other value, the code stays in
                                // finishedAlarms, so an open terminal alarm ends at this record.
                                // With 4353 absent, the code is kept open.
                                String terminalRemoveAlarm = map.get("4353").toString();
                                if (StrUtil.isNotBlank(terminalRemoveAlarm) && terminalRemoveAlarm.equals("1")) {
                                    //已存在终端告警,继续保持
                                    if (MapUtil.isNotEmpty(currAlarms) && currAlarms.containsKey(TERMINAL_REMOVE_ALARM_CODE)) {
                                        finishedAlarms.remove(TERMINAL_REMOVE_ALARM_CODE);
                                    } else {
                                        //告警
                                        currAlarms.put(TERMINAL_REMOVE_ALARM_CODE, value);
                                    }
                                }
                            } else {
                                //无该字段时,终端告警不结束
                                finishedAlarms.remove(TERMINAL_REMOVE_ALARM_CODE);
                            }
                            //上一时刻有告警
                            if (MapUtil.isNotEmpty(currAlarms)) {
                                //本次是故障解除
                                if (alarms == null || StrUtil.isBlank(alarms.toString())) {
                                    // A record with no codes ends every code left in
                                    // finishedAlarms. Trace: t1 lists A, so A opens with t1's
                                    // value; t2 lists A|B, so A stays open and B opens at t2; t3
                                    // lists none, so A is written from t1 to t3 and B from t2 to
                                    // t3.
                                    dealWithAlarm(snowflake, did, gpsTime, lon, lat, currAlarms, finishedAlarms, insertList, userCode);
                                } else {
                                    String[] split = alarms.toString().split("\\|");
                                    for (String s : split) {
                                        //没有记录,当前时间新增告警
                                        if (!currAlarms.containsKey(s)) {
                                            // A new code opens with this record's time and
                                            // position, and a code already open keeps its first
                                            // start value.
                                            currAlarms.put(s, value);
                                        }
                                        //本次有记录, 移除结束告警
                                        else {
                                            finishedAlarms.remove(s);
                                        }
                                    }
                                    //处理结束告警
                                    if (CollUtil.isNotEmpty(finishedAlarms)) {
                                        // Codes that were open before this record but are missing
                                        // from its list end here, at this record's time and
                                        // position.
                                        dealWithAlarm(snowflake, did, gpsTime, lon, lat, currAlarms, finishedAlarms, insertList, userCode);
                                    }
                                }
                            }
                            //上一时刻无告警
                            else {
                                // Nothing was open, so every listed code opens at this record and
                                // none can have ended.
                                if (alarms != null && StrUtil.isNotBlank(alarms.toString())) {
                                    String[] split = alarms.toString().split("\\|");
                                    for (String s : split) {
                                        currAlarms.put(s, value);
                                    }
                                }
                            }
                            // Flushes once more than 20 rows are waiting; a single dealWithAlarm
                            // call can add several rows, so a batch can hold more than 21.
                            if (insertList.size() > 20) {
                                //入库
                                alarmMapper.insertAlarmData(tableName, insertList);
                                insertList.clear();
                            }
                        });
                        //一天的数据结束-> 结束告警还存在数据
                        if (CollUtil.isNotEmpty(currAlarms)) {
                            // Codes still open after the last record end at that record's time and
                            // coordinates.
                            finishedAlarms.putAll(currAlarms);
                            String last = dataList.get(dataList.size() - 1);
                            Map lastMap = JSONUtil.toBean(last, Map.class);
                            dealWithAlarm(snowflake, did, lastMap.get("3014").toString(), lastMap.get("2602"), lastMap.get("2603"),
                                    currAlarms, finishedAlarms, insertList, userCode);
                        }
                    });
                    //partition结束入库
                    if (CollUtil.isNotEmpty(insertList)) {
                        // Writes the rows added since the last flush.
                        alarmMapper.insertAlarmData(tableName, insertList);
                    }

                });
        // The context is stopped here, so the steps that follow processDay in main use only the
        // mappers.
        jsc.stop();

    }

    /**
     * Rebuilds one window from the day tables strictly before dayTime. offset() moves dateTime
     * back one day on each pass and keeps the change, so for 20220227 and offset 3 it copies
     * agri_alarm_20220226 and then agri_alarm_20220225; dayTime's own table is left out.
     */
    private static void insertIntoByDay(String dayTime, Integer offset) {
        DateTime dateTime = DateUtil.parse(dayTime);
        String toTableName = StrUtil.format(Constants.AGRI_ALARM_NEARLY_FORMAT, offset);
        //创建表
        createAlarmTable(toTableName);

        for (int i = 1; i < offset; i++) {

            String fromTableName = Constants.AGRI_ALARM_DAY_PRE +
                    DateUtil.format(dateTime.offset(DateField.DAY_OF_YEAR, -1), Constants.DAY_FORMAT);
            System.out.println(offset + "------------" + fromTableName);
            //从日表插入
            alarmMapper.insertFromDay(toTableName, fromTableName);
        }

    }

    /**
     * Every table rebuild starts here, calling dropTable and then createAlarmTable on the same
     * name before any rows are inserted.
     */
    private static void createAlarmTable(String tableName) {
        //当天如果有数据会删除
        alarmMapper.dropTable(tableName);

        //创建表
        alarmMapper.createAlarmTable(tableName);
    }


    /**
     * Builds one AlarmBean for each code in finishedAlarms, ending at gpsTime, lon and lat and
     * starting from the code's stored value. It then removes each of these codes from currAlarms
     * and empties finishedAlarms, so both of the caller's maps change. Each row also costs one
     * selectVinFromNrvp query.
     */
    private static void dealWithAlarm(Snowflake snowflake, String did, String gpsTime,
                                      Object lon, Object lat, Map<String, String> currAlarms, Map<String, String> finishedAlarms,
                                      List<AlarmBean> insertList, String userCode) {
        //已经结束的告警要插入
        finishedAlarms.forEach((code, v) -> {
            String name, level, type;
            // Codes containing '_' are resolved through engineAlarmSdk with the user code, and all
            // others through alarmSdk. If the type name found with the user code is blank, it is
            // looked up again without it.
            if (code.contains("_")) {
                name = engineAlarmSdk.getName(userCode, code);
                level = engineAlarmSdk.getLevel(userCode, code);
                type = engineAlarmSdk.getTypeName(userCode, engineAlarmSdk.getType(userCode, code));
                if (StrUtil.isBlank(type)) {
                    type = engineAlarmSdk.getTypeName(engineAlarmSdk.getType(userCode, code));
                }
            } else {
                name = alarmSdk.getName(code);
                level = alarmSdk.getLevel(code);
                type = alarmSdk.getTypeName(code);
            }
            //插入数据
            AlarmBean alarmBean = new AlarmBean();
            alarmBean.setId(snowflake.nextId());
            alarmBean.setDid(did);
            // vin stays unset when the lookup gives null or blank.
            String vin = nrvpMapper.selectVinFromNrvp(did, DateUtil.parse(gpsTime).toTimestamp());
            if (StrUtil.isNotBlank(vin)) {
                alarmBean.setVin(vin);
            }
            alarmBean.setCode(code);
            alarmBean.setName(name);
            alarmBean.setType(type);
            alarmBean.setLevel(level);
            // -1 keeps the empty parts of "gpsTime__" when lon and lat are empty.
            String[] split = v.split("_", -1);
            alarmBean.setStartTime(DateUtil.parse(split[0]).toTimestamp());
            if (gpsTime != null) {
                alarmBean.setEndTime(DateUtil.parse(gpsTime).toTimestamp());
            }
            // Start and end coordinates are set only when numeric.
            if (NumberUtil.isNumber(split[1])) {
                alarmBean.setStartLon(Double.parseDouble(split[1]));
            }
            if (lon != null && NumberUtil.isNumber(lon.toString())) {
                alarmBean.setEndLon(Double.parseDouble(lon.toString()));
            }

            if (NumberUtil.isNumber(split[2])) {
                alarmBean.setStartLat(Double.parseDouble(split[2]));
            }
            if (lat != null && NumberUtil.isNumber(lat.toString())) {
                alarmBean.setEndLat(Double.parseDouble(lat.toString()));
            }

            // Only collected here; the caller flushes insertList to the database.
            insertList.add(alarmBean);
            //原来当前时刻map中删除.
            currAlarms.remove(code);
        });
        // Without this, ended codes would stay in the map, because putAll at the next record only
        // adds to it, and they would be written again.
        finishedAlarms.clear();
    }

    /**
     * Used only when main gets no arguments.
     */
    private static String[] testArgs() {
        String tag = "MONTH";
        String today = "20220227";
        String numPartition = "16";
        return new String[]{tag, today, numPartition};
    }


    /**
     * For 20220227, returns /spark/farm_can/2022/02/27, which textFile reads as a directory of
     * input files.
     */
    public static String getCanDir(String dayTime) {
        String year = dayTime.substring(0, 4);
        String month = dayTime.substring(4, 6);
        String day = dayTime.substring(6, 8);
        return "/spark/farm_can/" + year + "/" + month + "/" + day;
    }

    /**
     * Returns null when the parsed map is empty or lacks any of 2602, 2603, did, 3014 or 3003.
     * Otherwise the key is did_3003, and the value is a one-element array holding the kept fields
     * as JSON, so that reduceByKey can concatenate the arrays.
     */
    private static Tuple2<String, String[]> mapFunc(String message) {
        //根据协议配置解析数据,存放到key中 key是设备属性
        Map<String, String> map = protocolSdk.parseProtocolString(message);
        //必须包含经纬度和数据段
        if (MapUtil.isNotEmpty(map) && map.containsKey("2602")
                && map.containsKey("2603")
                && map.containsKey("did")
                && map.containsKey("3014") && map.containsKey("3003")) {
            // 2810 and 5176 may be null here; processDay treats a null code list and a blank one
            // alike.
            HashMap<String, String> valueMap = MapUtil.newHashMap();
            valueMap.put("3014", map.get("3014"));
            valueMap.put("2602", map.get("2602"));
            valueMap.put("2603", map.get("2603"));
            valueMap.put("2810", map.get("2810"));
            valueMap.put("5176", map.get("5176"));
            //包含报警移除
            if (map.containsKey("4353")) {
                // Copied only when present, because processDay treats a missing 4353 (terminal
                // alarm kept open) differently from one present with another value (alarm ended).
                valueMap.put("4353", map.get("4353"));
            }
            String s = JSONUtil.toJsonStr(valueMap);
            return new Tuple2<>(map.get("did") + "_" + map.get("3003"), new String[]{s});
        }
        return null;
    }
}
