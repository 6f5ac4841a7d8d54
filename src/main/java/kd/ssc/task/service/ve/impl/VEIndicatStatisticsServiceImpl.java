/*
 * Computes shared-service-centre task indicators for pending periods and pushes them to the
 * indicator service. indicatStatistics fetches the period ranges for four monthly indicator codes
 * and splits them into month and year periods. It builds monthly results, then annual results,
 * pushes both lists, and clears the ranges only after a successful push. Each period is first
 * served from the task_veindicatstatistics table; periods it does not cover are computed from task
 * history SQL and stored back, and leftover placeholder rows are saved with zero values. Annual
 * figures are summed from monthly rows, and annual rows for the current year are recomputed on
 * every run.
 */
package kd.ssc.task.service.ve.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.gbs.core.common.args.IndicatBizArgs;
import kd.bd.gbs.core.common.args.IndicatBizOrgArgs;
import kd.bd.gbs.servicehelper.indicat.IndicatBizServiceHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.task.service.ve.VEIndicatStatisticsService;

/**
 * Holds two maps as instance state that persists between calls: sscIdMap is filled by selectSSC
 * and read when naming organisations, and indicatMap is filled by initIndicatMap and read wherever
 * an indicator value is formatted.
 */
public class VEIndicatStatisticsServiceImpl implements VEIndicatStatisticsService {

    private static final Log log = LogFactory.getLog(VEIndicatStatisticsServiceImpl.class);

    /**
     * Maps a centre id to its name, with -1 mapped to ALL; every selectSSC call adds to it and
     * nothing removes entries, so names gathered earlier stay on the same instance.
     */
    private Map<Long, String> sscIdMap = new HashMap<>();
    /**
     * Maps a monthly indicator code to the entity field holding its value; annual output looks
     * values up through the _m code, and the _y code is derived only when building output.
     */
    private Map<String, String> indicatMap = new HashMap<>();

    /**
     * Entry point. A failed push or a failed clear is logged and thrown as KDBizException; when
     * the push fails the ranges are not cleared, so the same periods stay pending.
     */
    @Override
    public void indicatStatistics() {
        // Keys are the four monthly indicator codes; each value lists period strings, either
        // yyyy-MM months or plain yyyy years, as separateMap reads them.
        Map<String, String[]> indicatPeriodMap = IndicatBizServiceHelper.getIndicatPeriodRange(new String[]{"fssc_shared_process_volume_m", "fssc_pcv_total_m", "fssc_pcv_duration_m", "fssc_rpa_aduitrules_m"});
        log.info("已获取指标期间数量：" + indicatPeriodMap.size());
        log.info("已获取指标期间：" + indicatPeriodMap.toString());
        // 指标期间为空。退出
        if (indicatPeriodMap.isEmpty()) {
            log.info("指标期间为空，程序退出。");
            return;
        }

        // Must run before either calculation, because every formatted value looks up its field
        // name in indicatMap; without it those lookups return null.
        initIndicatMap();

        // maps[0] maps each month to its codes and maps[1] each year to its codes; a month entry
        // also registers its year, so any month request also triggers the annual path for that
        // year.
        Map<String, String[]>[] maps = separateMap(indicatPeriodMap);
        Map<String, String[]> monthMap = maps[0];
        Map<String, String[]> annualMap = maps[1];

        // Months run first, so months this run has just stored are read back from the table by the
        // annual path instead of being queried from history again.
        List<IndicatBizArgs> monthIndicats = caculateMonthIndicat(monthMap);
        List<IndicatBizArgs> annualIndicats = caculateAnnualIndicat(annualMap);
        List<IndicatBizArgs> result = new ArrayList<>();
        result.addAll(monthIndicats);
        result.addAll(annualIndicats);
        log.info("月度指标数量: " + monthIndicats.size());
        log.info("年度指标数量: " + annualIndicats.size());
        log.info("总指标数量: " + result.size());
        log.info("拟推送指标: " + result.toString());
        log.info("指标计算完成，准备下推。");
        boolean isPush = IndicatBizServiceHelper.pushIndicatData(result);
        if (isPush) {
            log.info("下推成功。");
            // The original range map is cleared, not the trimmed month and year maps, so periods
            // answered from the stored table are cleared as well.
            boolean isClean = IndicatBizServiceHelper.cleanIndicatPeriodRange(indicatPeriodMap);
            if (isClean) {
                log.info("指标期间范围清除成功。");
                log.info("执行成功。");
            } else {
                KDBizException e = new KDBizException(ResManager.loadKDString("指标期间范围清除失败。", "VEIndicatStatisticsImpl_0", "ssc-task-formplugin"));
                log.error("指标期间范围清除失败。", e);
                throw e;
            }
        } else {
            KDBizException e = new KDBizException(ResManager.loadKDString("指标推送失败。", "VEIndicatStatisticsImpl_1", "ssc-task-formplugin"));
            log.error("指标推送失败。", e);
            throw e;
        }
    }

    /**
     * Links each monthly code to the entity field that stores its value; repeated calls put the
     * same four entries again.
     */
    private void initIndicatMap() {
        indicatMap.put("fssc_shared_process_volume_m", "sscsharedprocessvolume");
        indicatMap.put("fssc_pcv_total_m", "sscpcvtotal");
        indicatMap.put("fssc_pcv_duration_m", "sscpcvduration");
        indicatMap.put("fssc_rpa_aduitrules_m", "sscrpaauditrules");
    }

    /**
     * 计算年度指标。
     *
     * @param indicatPeriodMap 指标期间map
     * @return 年度指标
     **/
    private List<IndicatBizArgs> caculateAnnualIndicat(Map<String, String[]> indicatPeriodMap) {
        // No year periods means no annual work and no table access.
        if (indicatPeriodMap.isEmpty()) {
            return new ArrayList<>();
        }
        // Placeholder rows for every centre and the root (-1) per year, keyed sscId&year; they
        // serve both as accumulators and as the rows saved later.
        Map<String, DynamicObject> annulsscMap = selectSSC(indicatPeriodMap.keySet(), true);
        log.info("annulSSC: " + annulsscMap.size());
        // Past years already stored are answered directly and their keys removed from annulsscMap;
        // current-year keys are kept because those rows are rebuilt every run.
        List<IndicatBizArgs> annualIndicats = selectFromInterTable(indicatPeriodMap, annulsscMap, true);

        if (!annulsscMap.isEmpty()) {
            // Any key left needs rebuilding from months. Months are generated for every requested
            // year, including fully stored past ones; for the current year they stop before the
            // current month.
            Set<String> months = generateMonthsArray(indicatPeriodMap.keySet());
            Map<String, DynamicObject> monthsscMap = selectSSC(months, false);
            // Adds stored monthly totals into the matching annual accumulators and drops months
            // that already have rows from the set.
            selectFromInterTable(months, monthsscMap, annulsscMap);

            if (!months.isEmpty()) {
                // Remaining months are computed from history and saved as monthly rows, and their
                // totals are also added into the annual accumulators.
                saveIntoInterTable(months, monthsscMap, annulsscMap, false);
            }
            // Month placeholders still unmatched are stored with zero values, so those months are
            // found in the table on later runs.
            saveEmptySSC(monthsscMap);

            // Counts processors per year, derives the annual ratios, writes the annual rows and
            // returns the _y indicators built from them.
            List<IndicatBizArgs> saveIndicats = saveAnnualIntoInterTable(indicatPeriodMap, annulsscMap);
            annualIndicats.addAll(saveIndicats);
        }
        return annualIndicats;
    }

    /**
     * 将年度指标保存到中间表。
     *
     * @param indicatPeriodMap 指标期间map
     * @param annulsscMap      年度SSC map
     * @return 年度指标
     */
    private List<IndicatBizArgs> saveAnnualIntoInterTable(Map<String, String[]> indicatPeriodMap, Map<String, DynamicObject> annulsscMap) {
        List<IndicatBizArgs> annualIndicats = new ArrayList<>();
        // Keys are sscId&year; -1&year holds the count over all centres.
        Map<String, Integer> processorcountMap = new HashMap<>();
        for (String period : indicatPeriodMap.keySet()) {
            DataSet resultDs = null;
            DataSet resultDS1 = null;
            try {
                // Expands this single year into its months, bounded by the current month for the
                // current year.
                Set<String> months = generateMonthsArray(new HashSet<String>() {{
                    add(period);
                }});
                for (String month : months) {
                    // Each month gives a half-open window on fcompletetime, from its first day up
                    // to the first day of the next month.
                    LocalDateTime[] periodDate = convertDate(month);
                    LocalDateTime beginDate = periodDate[0];
                    LocalDateTime endDate = periodDate[1];
                    SqlBuilder sqlBuilder = new SqlBuilder();
                    // 分月查询处理人员（任务完成时间）
                    sqlBuilder.append("select a.fsscid as sscid, a.fpersonid as fpersonid from t_tk_taskhistory a join t_tk_taskType b on a.ftasktypeid=b.fid ");
                    // Uses the same pool-type and quality-judge conditions as the queries in
                    // saveIntoInterTable.
                    sqlBuilder.append("WHERE a.fpooltype='2' ");
                    sqlBuilder.append("AND (b.fqualityjudge='0' or b.fqualityjudge='3') ");
                    sqlBuilder.append("And a.fcompletetime >= ? ", beginDate);
                    sqlBuilder.append("And a.fcompletetime < ? ", endDate);
                    DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), sqlBuilder);
                    // Monthly results are unioned into one dataset per year, so the counts below
                    // span the whole year.
                    resultDs = resultDs == null ? dataSet : resultDs.union(dataSet);
                }
                // For the current year in January no months exist, resultDs stays null, and every
                // annual processor count falls back to zero.
                if (resultDs != null) {
                    // A copy is taken so the overall count and the per-centre grouping each work
                    // on their own dataset.
                    resultDS1 = resultDs.copy();
                    // The count over fpersonid across all rows, ignoring sscid, becomes the root
                    // (-1) processor count.
                    int allProcessorcount = resultDs.count("fpersonid", true);
                    processorcountMap.put("-1&" + period, allProcessorcount);
                    // Per-centre processor counts, stored under sscId&year.
                    resultDS1 = resultDS1.groupBy(new String[]{"sscid"}).countDistinct(new String[]{"fpersonid"}, "processorcount").finish();
                    for (Row r : resultDS1) {
                        Long sscId = r.getLong("sscid");
                        processorcountMap.put(sscId + "&" + period, r.getInteger("processorcount"));
                    }
                }
            } catch (Exception e) {
                log.error("查询年度共享业务员失败：", e);
                // Query failures are logged and rethrown, ending the run before any annual row is
                // saved.
                throw e;
            } finally {
                // Both datasets are closed whether or not the loop succeeded.
                if (resultDs != null) {
                    resultDs.close();
                }
                if (resultDS1 != null) {
                    resultDS1.close();
                }
            }
        }
        for (DynamicObject dyn : annulsscMap.values()) {
            // Accumulator fields may hold Long or BigDecimal values depending on where they were
            // last set; reading them through getString gives one BigDecimal path for both.
            BigDecimal robottaskvolume = new BigDecimal(dyn.getString("robottaskvolume"));
            BigDecimal sscpcvtotal = new BigDecimal(dyn.getString("sscpcvtotal"));
            BigDecimal totaltasktime = new BigDecimal(dyn.getString("totaltasktime"));
            Long sscId = dyn.getLong("sscid");
            String period = dyn.getString("period");
            // A missing count, such as a year with no months yet or a centre with no tasks, is
            // treated as zero.
            Integer count = processorcountMap.get(sscId + "&" + period);
            BigDecimal processorcount = count != null ? new BigDecimal(count) : BigDecimal.ZERO;
            // Ratios are set only when both total and processor count are positive; otherwise the
            // zero seeds from selectSSC remain. Example: 120 tasks, 8 processors, time 300 and 30
            // robot tasks give volume 15.00, duration 2.50 and robot share 30/120 = 0.2500 × 100 =
            // 25.00.
            if (sscpcvtotal.compareTo(BigDecimal.ZERO) > 0 && processorcount.compareTo(BigDecimal.ZERO) > 0) {
                dyn.set("processorcount", processorcount);
                dyn.set("sscsharedprocessvolume", sscpcvtotal.divide(processorcount, 2, RoundingMode.HALF_UP));
                dyn.set("sscpcvduration", totaltasktime.divide(sscpcvtotal, 2, RoundingMode.HALF_UP));
                dyn.set("sscrpaauditrules", (robottaskvolume.divide(sscpcvtotal, 4, RoundingMode.HALF_UP)).multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_UP));
            }

            // Centres with no tasks produce no indicators but stay in annulsscMap, so their zero
            // row is still saved; the root produces indicators in every case.
            if (sscpcvtotal.compareTo(BigDecimal.ZERO) <= 0 && sscId != -1) {
                continue;
            }

            String[] indicats = indicatPeriodMap.get(period);
            for (String indicat : indicats) {
                IndicatBizArgs indicatBizArgs = new IndicatBizArgs();
                // Turns the monthly code into its annual form by replacing the last two
                // characters, so fssc_pcv_total_m becomes fssc_pcv_total_y.
                indicatBizArgs.setIndicatCode(indicat.substring(0, indicat.length() - 2) + "_y");
                indicatBizArgs.setPeriod(period);
                // The value comes from the entity field mapped to the monthly code and is
                // formatted to two decimals.
                indicatBizArgs.setValue(String.format("%.2f", dyn.getBigDecimal(indicatMap.get(indicat))));
                IndicatBizOrgArgs org = new IndicatBizOrgArgs();
                // Root rows are published under organisation ALL; other rows use the centre id as
                // number and the name gathered by selectSSC.
                if (sscId == -1) {
                    org.setOrgNumber("ALL");
                    org.setOrgName("ALL");
                } else {
                    org.setOrgNumber(String.valueOf(sscId));
                    org.setOrgName(sscIdMap.get(sscId));
                }
                org.setIsRoot(dyn.getBoolean("isroot"));
                indicatBizArgs.setOrg(org);
                annualIndicats.add(indicatBizArgs);
            }
        }

        // 如果年度期间为当年，逐项覆盖原有值
        LocalDate now = LocalDate.now();
        // Current-year annual rows already exist from earlier runs, so they are updated in place
        // instead of inserted again.
        String currentYear = String.valueOf(now.getYear());
        if (indicatPeriodMap.containsKey(currentYear)) {
            QFilter filter = new QFilter("period", "=", currentYear);
            DynamicObject[] oldDatas = BusinessDataServiceHelper.load("task_veindicatstatistics",
                    "id, processorcount, totaltasktime, robottaskvolume, sscpcvtotal, "
                            + "sscsharedprocessvolume, sscpcvduration, sscrpaauditrules, period, sscid, isroot",
                    new QFilter[]{filter});
            List<DynamicObject> updateList = new ArrayList<>(oldDatas.length);
            for (DynamicObject oldData : oldDatas) {
                // Root rows carry no centre reference to read, so -1 is used to rebuild the same
                // key used in annulsscMap.
                Long sscId = -1L;
                if (!oldData.getBoolean("isroot")) {
                    sscId = oldData.getDynamicObject("sscid").getLong("id");
                }
                String period = oldData.getString("period");
                DynamicObject dyn = annulsscMap.get(sscId + "&" + period);
                // Stored rows without a recomputed counterpart are left untouched.
                if (dyn == null) {
                    continue;
                }
                oldData.set("robottaskvolume", dyn.get("robottaskvolume"));
                oldData.set("sscpcvtotal", dyn.get("sscpcvtotal"));
                oldData.set("totaltasktime", dyn.get("totaltasktime"));
                oldData.set("processorcount", dyn.get("processorcount"));
                oldData.set("sscsharedprocessvolume", dyn.get("sscsharedprocessvolume"));
                oldData.set("sscpcvduration", dyn.get("sscpcvduration"));
                oldData.set("sscrpaauditrules", dyn.get("sscrpaauditrules"));
                updateList.add(oldData);
                // Removing the key keeps the final save from inserting a second copy of the row
                // just updated.
                annulsscMap.remove(sscId + "&" + period);
            }
            SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
        }
        // Everything still in annulsscMap is inserted: past years with no stored row and
        // current-year keys that had no existing row.
        SaveServiceHelper.save(annulsscMap.values().toArray(new DynamicObject[0]));
        return annualIndicats;
    }

    /**
     * 计算月度指标。
     *
     * @param indicatPeriodMap 指标期间map
     * @return 月度指标
     */
    private List<IndicatBizArgs> caculateMonthIndicat(Map<String, String[]> indicatPeriodMap) {
        // Nothing monthly to compute returns an empty list.
        if (indicatPeriodMap.isEmpty()) {
            return new ArrayList<>();
        }
        // Zero-valued placeholders for every centre and the root per month, keyed sscId&month.
        Map<String, DynamicObject> sscMap = selectSSC(indicatPeriodMap.keySet(), false);
        log.info("monthSSC: " + sscMap.size());
        // Stored months are answered from the table and removed from indicatPeriodMap, so the
        // check below sees only months still to compute.
        List<IndicatBizArgs> tempIndicats = selectFromInterTable(indicatPeriodMap, sscMap, false);

        if (!indicatPeriodMap.isEmpty()) {
            // Computes the remaining months from task history, saving them and consuming their
            // keys from sscMap.
            List<IndicatBizArgs> historyIndicats = selectFromTaskHistory(indicatPeriodMap, sscMap, false);
            tempIndicats.addAll(historyIndicats);
        }

        // Keys still in sscMap are centres that had neither a stored row nor computed tasks for
        // that month; they are saved with zero values.
        saveEmptySSC(sscMap);
        return tempIndicats;
    }

    /**
     * 从中间表查询指标。
     *
     * @param indicatPeriodMap 指标期间map
     * @param sscMap           SSC map
     * @return 指标
     */
    private List<IndicatBizArgs> selectFromInterTable(Map<String, String[]> indicatPeriodMap, Map<String, DynamicObject> sscMap, boolean isAnnual) {
        // Turns stored rows for the requested periods into indicators and consumes the matched
        // keys from sscMap. For monthly calls, any period with at least one stored row is removed
        // from indicatPeriodMap and is not computed from history, even for centres absent from
        // that period's rows.
        List<IndicatBizArgs> result = new ArrayList<>();
        Set<String> removePeriods = new HashSet<>();
        QFilter filter = new QFilter("period", "in", indicatPeriodMap.keySet());
        DynamicObjectCollection dyns = QueryServiceHelper.query("task_veindicatstatistics",
                "processorcount, totaltasktime, robottaskvolume, sscpcvtotal, "
                        + "sscsharedprocessvolume, sscpcvduration, sscrpaauditrules, period, sscid, isroot",
                new QFilter[]{filter});
        log.info("selectFromTemp: " + dyns.size());
        for (DynamicObject dyn : dyns) {
            String period = dyn.getString("period");
            // 当前年度的年度数据不取中间表中的值，需重新计算
            if (isAnnual) {
                // Current-year annual rows are skipped so their placeholders stay in sscMap and
                // get rebuilt.
                LocalDate now = LocalDate.now();
                int currentYear = now.getYear();
                if (period.equals(String.valueOf(currentYear))) {
                    continue;
                }
            }

            String[] indicats = indicatPeriodMap.get(period);
            Long sscId = dyn.getLong("sscid");
            // Removing the key stops this centre and period from being saved again as a
            // placeholder.
            sscMap.remove(sscId + "&" + period);
            Long sscpcvtotal = dyn.getLong("sscpcvtotal");
            // Only centres with tasks, plus the root whatever its totals, produce indicators.
            if (sscpcvtotal > 0 || sscId == -1) {
                for (String indicat : indicats) {
                    IndicatBizArgs indicatBizArgs = new IndicatBizArgs();
                    if (isAnnual) {
                        // Annual output replaces the trailing _m with _y; monthly output keeps the
                        // code.
                        indicatBizArgs.setIndicatCode(indicat.substring(0, indicat.length() - 2) + "_y");
                    } else {
                        indicatBizArgs.setIndicatCode(indicat);
                    }
                    indicatBizArgs.setPeriod(period);
                    indicatBizArgs.setValue(String.format("%.2f", dyn.getBigDecimal(indicatMap.get(indicat))));
                    IndicatBizOrgArgs org = new IndicatBizOrgArgs();
                    if (sscId == -1) {
                        org.setOrgNumber("ALL");
                        org.setOrgName("ALL");
                    } else {
                        org.setOrgNumber(String.valueOf(sscId));
                        org.setOrgName(sscIdMap.get(sscId));
                    }
                    org.setIsRoot(dyn.getBoolean("isroot"));
                    indicatBizArgs.setOrg(org);
                    result.add(indicatBizArgs);
                }
            }
            // Periods are removed only for monthly calls; annual periods stay in the map so
            // saveAnnualIntoInterTable still visits them.
            if (!isAnnual) {
                removePeriods.add(period);
            }
        }

        log.info("selectFromTempResult: " + result.size());

        // Removal happens after the loop so the map can still be read for every row.
        for (String period : removePeriods) {
            indicatPeriodMap.remove(period);
        }
        return result;
    }

    /**
     * 从中间表查询SSC。更新年度指标MAP。
     *
     * @param periods      指标期间
     * @param sscMap       SSC map
     * @param annualsscMap 年度SSC map
     * @return SSC
     **/
    private List<DynamicObject> selectFromInterTable(Set<String> periods, Map<String, DynamicObject> sscMap, Map<String, DynamicObject> annualsscMap) {
        // Set-based variant used by the annual path: stored monthly rows are folded into the
        // annual accumulators, and their months are removed from periods so they are not computed
        // again.
        List<DynamicObject> result = new ArrayList<>();
        List<String> removePeriods = new ArrayList<>();
        QFilter filter = new QFilter("period", "in", periods);
        DynamicObjectCollection dyns = QueryServiceHelper.query("task_veindicatstatistics",
                "processorcount, totaltasktime, robottaskvolume, sscpcvtotal, "
                        + "sscsharedprocessvolume, sscpcvduration, sscrpaauditrules, period, sscid",
                new QFilter[]{filter});
        for (DynamicObject dyn : dyns) {
            String period = dyn.getString("period");
            Long sscId = dyn.getLong("sscid");
            result.add(dyn);
            removePeriods.add(period);
            // 更新年度指标
            if (annualsscMap != null && sscMap.containsKey(sscId + "&" + period)) {
                // The first four characters of a yyyy-MM period give the year part of the annual
                // accumulator key.
                String year = period.substring(0, 4);
                DynamicObject annualIndicat = annualsscMap.get(sscId + "&" +
                        year);
                if (annualIndicat != null) {
                    annualIndicat.set("sscpcvtotal", annualIndicat.getLong("sscpcvtotal") + dyn.getLong("sscpcvtotal"));
                    annualIndicat.set("totaltasktime", annualIndicat.getBigDecimal("totaltasktime").add(dyn.getBigDecimal("totaltasktime")));
                    annualIndicat.set("robottaskvolume", annualIndicat.getLong("robottaskvolume") + dyn.getLong("robottaskvolume"));
                }
            }
            sscMap.remove(sscId + "&" + period);
        }

        // Any month with a stored row is dropped from periods, which the caller then passes to
        // saveIntoInterTable.
        for (String period : removePeriods) {
            periods.remove(period);
        }
        return result;
    }

    /**
     * 从任务历史表查询指标。
     *
     * @param indicatPeriodMap 指标期间map
     * @param sscMap           sscMap
     * @param isAnnual         是否年度
     * @return 指标
     */
    List<IndicatBizArgs> selectFromTaskHistory(Map<String, String[]> indicatPeriodMap, Map<String, DynamicObject> sscMap, boolean isAnnual) {
        List<IndicatBizArgs> result = new ArrayList<>();

        // Computes and saves rows for the remaining periods with no annual accumulation (null
        // annual map); each saved row then becomes one indicator per requested code.
        List<DynamicObject> saveIndicats = saveIntoInterTable(indicatPeriodMap.keySet(), sscMap, null, isAnnual);
        for (DynamicObject saveIndicat : saveIndicats) {
            String period = saveIndicat.getString("period");
            // The codes requested for the saved row's period decide which fields are published.
            for (String indicat : indicatPeriodMap.get(period)) {
                IndicatBizArgs indicatBizArgs = new IndicatBizArgs();
                // Monthly codes are used unchanged here.
                indicatBizArgs.setIndicatCode(indicat);
                indicatBizArgs.setPeriod(period);
                indicatBizArgs.setValue(String.format("%.2f", saveIndicat.getBigDecimal(indicatMap.get(indicat))));
                IndicatBizOrgArgs org = new IndicatBizOrgArgs();
                Long sscId = saveIndicat.getLong("sscid");
                if (sscId == -1) {
                    org.setOrgNumber("ALL");
                    org.setOrgName("ALL");
                } else {
                    org.setOrgNumber(String.valueOf(sscId));
                    org.setOrgName(sscIdMap.get(sscId));
                }
                org.setIsRoot(saveIndicat.getBoolean("isroot"));
                indicatBizArgs.setOrg(org);
                result.add(indicatBizArgs);
            }
        }
        log.info("selectFromHistoryResult: " + result.size());

        return result;
    }

    /**
     * 将指标数据存入中间表。
     *
     * @param periods      指标期间
     * @param sscMap       SSC Map
     * @param annualsscMap 年度SSC map
     * @param isAnnual     是否年度
     * @return 存入的指标
     */
    private List<DynamicObject> saveIntoInterTable(Set<String> periods, Map<String, DynamicObject> sscMap,
        Map<String, DynamicObject> annualsscMap, boolean isAnnual) {
        // Rows built in this call, keyed sscId&period; only these are saved and returned.
        Map<String, DynamicObject> hasStatistics = new HashMap<>();
        for (String period : periods) {
            LocalDateTime[] periodDate = convertDate(period);
            LocalDateTime beginDate = periodDate[0];
            LocalDateTime endDate = periodDate[1];

            // Per-period sums over the centres kept below, reused for the root row.
            BigDecimal sscpcvtotalAll = BigDecimal.ZERO;
            BigDecimal totaltasktimeAll = BigDecimal.ZERO;
            BigDecimal robottaskvolumeAll = BigDecimal.ZERO;

            SqlBuilder sqlBuilder = new SqlBuilder();
            // Per-centre task count, summed first-cost wait time and distinct processor count for
            // completed tasks in the month.
            sqlBuilder.append("select a.fsscid as sscid, COUNT(a.fid) as sscpcvtotal, SUM(c.ffirstcostwaittime) as totaltasktime,");
            sqlBuilder.append("COUNT(DISTINCT(a.fpersonid)) as processorcount ");
            sqlBuilder.append("from t_tk_taskhistory a join t_tk_taskType b on a.ftasktypeid=b.fid ");
            sqlBuilder.append("JOIN t_tk_taskhistory_q c on a.fid=c.fid ");
            sqlBuilder.append("WHERE a.fpooltype='2' ");
            sqlBuilder.append("AND (b.fqualityjudge='0' or b.fqualityjudge='3') ");
            sqlBuilder.append("AND a.fcompletetime >= ? ", beginDate);
            sqlBuilder.append("AND a.fcompletetime < ? ", endDate);
            sqlBuilder.append("group by a.fsscid");
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("task_veindicatstatistics");

            try (DataSet dataset = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), sqlBuilder)) {
                for (Row r : dataset) {
                    Long sscId = r.getLong("sscid");
                    // Only keys still pending in sscMap are built, so months already stored and
                    // centres outside ssc_dutymanage are skipped and left out of the root totals.
                    if (sscMap.containsKey(sscId + "&" + period)) {
                        DynamicObject dyn = new DynamicObject(entityType);
                        BigDecimal sscpcvtotal = new BigDecimal(r.getString("sscpcvtotal"));
                        BigDecimal totaltasktime = new BigDecimal(r.getString("totaltasktime"));
                        BigDecimal processorcount = new BigDecimal(r.getString("processorcount"));
                        sscpcvtotalAll = sscpcvtotalAll.add(sscpcvtotal);
                        totaltasktimeAll = totaltasktimeAll.add(totaltasktime);
                        dyn.set("sscpcvtotal", sscpcvtotal);
                        dyn.set("totaltasktime", totaltasktime);
                        dyn.set("processorcount", processorcount);
                        // Robot volume starts at zero and is filled by the second query only for
                        // centres that have robot tasks.
                        dyn.set("robottaskvolume", 0L);
                        dyn.set("sscid", sscId);
                        dyn.set("isroot", false);
                        String year = period.substring(0, 4);

                        // Annual path only: the month's totals are added to the same centre's
                        // annual accumulator.
                        if (annualsscMap != null) {
                            DynamicObject annualIndicat = annualsscMap.get(sscId + "&" +
                                    year);
                            if (annualIndicat != null) {
                                annualIndicat.set("sscpcvtotal", annualIndicat.getLong("sscpcvtotal") + dyn.getLong("sscpcvtotal"));
                                annualIndicat.set("totaltasktime", annualIndicat.getBigDecimal("totaltasktime").add(dyn.getBigDecimal("totaltasktime")));
                            }
                        }
                        // Divisions are guarded, so a zero divisor leaves the field unset.
                        // Example: 45 tasks by 4 processors give 11.25, and wait time 90 over 45
                        // tasks gives 2.00.
                        if (processorcount.compareTo(BigDecimal.ZERO) != 0) {
                            dyn.set("sscsharedprocessvolume", sscpcvtotal.divide(processorcount, 2, RoundingMode.HALF_UP));
                        }
                        if (sscpcvtotal.compareTo(BigDecimal.ZERO) != 0) {
                            dyn.set("sscpcvduration", totaltasktime.divide(sscpcvtotal, 2, RoundingMode.HALF_UP));
                        }
                        dyn.set("annualmetrics", isAnnual);
                        dyn.set("period", period);
                        hasStatistics.put(sscId + "&" + period, dyn);
                        // Consuming the key keeps saveEmptySSC from also saving a zero row for
                        // this centre.
                        sscMap.remove(sscId + "&" + period);
                    }
                }
            }

            // Second query counts, per centre, the tasks with a non-empty fautoprocessresult; that
            // count is stored as robot volume.
            sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select a.fsscid as sscid, COUNT(c.fid) as robottaskvolume ");
            sqlBuilder.append("from t_tk_taskhistory a join t_tk_taskType b on a.ftasktypeid=b.fid ");
            sqlBuilder.append("JOIN t_tk_taskhistory_q c on a.fid=c.fid ");
            sqlBuilder.append("WHERE a.fpooltype='2' ");
            sqlBuilder.append("AND(b.fqualityjudge='0' or b.fqualityjudge='3') ");
            sqlBuilder.append("AND c.fautoprocessresult !='' ");
            sqlBuilder.append("AND a.fcompletetime >= ? ", beginDate);
            sqlBuilder.append("AND a.fcompletetime < ? ", endDate);
            sqlBuilder.append("group by a.fsscid");

            try (DataSet dataset = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), sqlBuilder)) {
                for (Row r : dataset) {
                    Long sscId = r.getLong("sscid");
                    // Centres not built by the first query are ignored here and not added to the
                    // robot total.
                    DynamicObject dyn = hasStatistics.get(sscId + "&" + period);
                    if (dyn != null) {
                        BigDecimal robottaskvolume = new BigDecimal(r.getLong("robottaskvolume"));
                        BigDecimal sscpcvtotal = new BigDecimal(dyn.getString("sscpcvtotal"));
                        robottaskvolumeAll = robottaskvolumeAll.add(robottaskvolume);
                        dyn.set("robottaskvolume", robottaskvolume);
                        if (sscpcvtotal.compareTo(BigDecimal.ZERO) != 0) {
                            // Robot share in percent: 9 robot tasks out of 45 give 0.2000 × 100 =
                            // 20.00.
                            dyn.set("sscrpaauditrules", (robottaskvolume.divide(sscpcvtotal,
                                            4, RoundingMode.HALF_UP)).multiply(new BigDecimal("100")).
                                    setScale(2, RoundingMode.HALF_UP));
                        }

                        String year = period.substring(0, 4);
                        if (annualsscMap != null) {
                            DynamicObject annualIndicat = annualsscMap.get(sscId + "&" +
                                    year);
                            if (annualIndicat != null) {
                                annualIndicat.set("robottaskvolume",
                                        annualIndicat.getLong("robottaskvolume") + dyn.getLong("robottaskvolume"));
                            }
                        }
                    }
                }

            }
            sqlBuilder = new SqlBuilder();
            // Third query has no group by, so it returns one row: the distinct processor count for
            // the month across all centres joined to t_tk_dutymanage.
            sqlBuilder.append("select COUNT(DISTINCT(a.fpersonid)) as processorcount ");
            sqlBuilder.append("from t_tk_taskhistory a join t_tk_taskType b on a.ftasktypeid=b.fid ");
            sqlBuilder.append("join t_tk_dutymanage c on a.fsscid = c.fsscorg ");
            sqlBuilder.append("WHERE a.fpooltype='2' ");
            sqlBuilder.append("AND(b.fqualityjudge='0' or b.fqualityjudge='3') ");
            sqlBuilder.append("AND a.fcompletetime >= ? ", beginDate);
            sqlBuilder.append("AND a.fcompletetime < ? ", endDate);

            try (DataSet dataset = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), sqlBuilder)) {
                for (Row r : dataset) {
                    DynamicObject dyn = new DynamicObject(entityType);
                    BigDecimal processorcount = new BigDecimal(r.getString("processorcount"));
                    // The root row reuses the sums gathered by the first two queries, so they must
                    // run before this one.
                    dyn.set("sscpcvtotal", sscpcvtotalAll);
                    dyn.set("totaltasktime", totaltasktimeAll);
                    dyn.set("processorcount", processorcount);
                    dyn.set("robottaskvolume", robottaskvolumeAll);

                    if (processorcount.compareTo(BigDecimal.ZERO) != 0) {
                        dyn.set("sscsharedprocessvolume", sscpcvtotalAll.divide(processorcount, 2, RoundingMode.HALF_UP));
                    }
                    if (sscpcvtotalAll.compareTo(BigDecimal.ZERO) != 0) {
                        dyn.set("sscpcvduration", totaltasktimeAll.divide(sscpcvtotalAll, 2, RoundingMode.HALF_UP));
                        dyn.set("sscrpaauditrules", (robottaskvolumeAll.divide(sscpcvtotalAll, 4, RoundingMode.HALF_UP))
                                .multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_UP));
                    }
                    dyn.set("annualmetrics", isAnnual);
                    dyn.set("period", period);
                    // The root uses sscId -1 with isroot true, matching the -1&period key from
                    // selectSSC.
                    Long sscId = -1L;
                    dyn.set("sscid", sscId);
                    dyn.set("isroot", true);

                    String year = period.substring(0, 4);
                    // The root's month totals are added to the annual root accumulator even when
                    // the monthly root row is not kept below.
                    if (annualsscMap != null) {
                        DynamicObject annualIndicat = annualsscMap.get(sscId + "&" +
                                year);
                        if (annualIndicat != null) {
                            annualIndicat.set("sscpcvtotal", annualIndicat.getLong("sscpcvtotal") + dyn.getLong("sscpcvtotal"));
                            annualIndicat.set("totaltasktime", annualIndicat.getBigDecimal("totaltasktime").add(dyn.getBigDecimal("totaltasktime")));
                            annualIndicat.set("robottaskvolume", annualIndicat.getLong("robottaskvolume") + dyn.getLong("robottaskvolume"));
                        }
                    }
                    // The root row is saved only if its key is still pending.
                    if (sscMap.containsKey(sscId + "&" + period)) {
                        hasStatistics.put(sscId + "&" + period, dyn);
                        sscMap.remove(sscId + "&" + period);
                    }
                }
            }
        }
        // Saves every built row in one call and returns the saved objects.
        DynamicObject[] result = SaveServiceHelper.save(hasStatistics.values().toArray(new DynamicObject[0]));
        return Arrays.asList(result);
    }

    /**
     * 获取SSC。
     *
     * @param periods  指标期间
     * @param isAnnual 是否年度
     * @return SSC
     **/
    private Map<String, DynamicObject> selectSSC(Set<String> periods, Boolean isAnnual) {
        // Builds zero-valued placeholder rows, one per centre from ssc_dutymanage with a business
        // type other than 3 per period, plus one root (-1) per period; empty periods give an empty
        // map. Callers remove placeholders as rows are found or computed and save the leftovers as
        // zero rows.
        Map<String, DynamicObject> result = new HashMap<>();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("task_veindicatstatistics");
        QFilter filter = new QFilter("sscbusinesstype", "!=", "3");
        // The centre list is read once and reused for every period.
        DynamicObjectCollection SSC = QueryServiceHelper.query("ssc_dutymanage", "sscorg.id, sscorg.name",
                new QFilter[]{filter});
        for (String period : periods) {
            for (DynamicObject ssc : SSC) {
                DynamicObject dyn = new DynamicObject(entityType);
                dyn.set("sscpcvtotal", 0L);
                dyn.set("totaltasktime", 0L);
                dyn.set("processorcount", 0);
                dyn.set("annualmetrics", isAnnual);
                dyn.set("period", period);
                Long sscId = ssc.getLong("sscorg.id");
                dyn.set("sscid", sscId);
                // Also fills sscIdMap, which the indicator builders use for organisation names.
                sscIdMap.put(sscId, ssc.getString("sscorg.name"));
                dyn.set("isroot", false);
                dyn.set("robottaskvolume", 0L);
                dyn.set("sscsharedprocessvolume", new BigDecimal(0));
                dyn.set("sscpcvduration", new BigDecimal(0));
                dyn.set("sscrpaauditrules", new BigDecimal(0));
                result.put(sscId + "&" + period, dyn);
            }

            // Root placeholder for the period, keyed -1&period.
            DynamicObject dyn = new DynamicObject(entityType);
            dyn.set("sscpcvtotal", 0L);
            dyn.set("totaltasktime", 0L);
            dyn.set("processorcount", 0);
            dyn.set("annualmetrics", isAnnual);
            dyn.set("period", period);
            dyn.set("sscid", -1L);
            dyn.set("isroot", true);
            dyn.set("robottaskvolume", 0L);
            dyn.set("sscsharedprocessvolume", new BigDecimal(0));
            dyn.set("sscpcvduration", new BigDecimal(0));
            dyn.set("sscrpaauditrules", new BigDecimal(0));
            sscIdMap.put(-1L, "ALL");
            result.put("-1&" + period, dyn);
        }

        return result;
    }

    /**
     * 保存空白组织的SSC指标值为0。
     *
     * @param sscMap SSC Map
     * @return 保存后的值
     * */
    private List<DynamicObject> saveEmptySSC(Map<String, DynamicObject> sscMap) {
        // Saves whatever is still in the map; callers invoke it after removing all matched keys,
        // so only unmatched entries become zero rows.
        DynamicObject[] result = SaveServiceHelper.save(sscMap.values().toArray(new DynamicObject[0]));
        return Arrays.asList(result);
    }

    /**
     * 根据月份计算开始时间和结束时间。
     *
     * @param dateStr 月份
     * @return 开始时间、结束时间
     **/
    private LocalDateTime[] convertDate(String dateStr) {
        // Expects yyyy-MM, since appending -01 must form a full date; a plain year string would
        // fail to parse. Month yyyy-12 gives the first of December through the first of January of
        // the next year.
        LocalDate currentDate = LocalDate.parse(dateStr + "-01");

        LocalDateTime currentMonthFirst = currentDate.atStartOfDay();

        LocalDateTime nextMonthFirst = currentDate.plusMonths(1).atStartOfDay();

        return new LocalDateTime[]{currentMonthFirst, nextMonthFirst};
    }

    /**
     * 根据年份生成月份数组，如果是当前年度，截止到当前月份-1
     *
     * @param years 指标期间
     * @return 月份
     **/
    private Set<String> generateMonthsArray(Set<String> years) {
        // Year strings must be numeric. For the current year only completed months are listed:
        // with the current month at May, months 01 to 04; in January that year contributes none.
        LocalDate now = LocalDate.now();
        int currentYear = now.getYear();
        int currentMonth = now.getMonthValue();
        Set<String> months = new HashSet<>();
        for (String year : years) {
            if (currentYear == Integer.parseInt(year)) {
                for (int month = 1; month < currentMonth; month++) {
                    // Months are zero-padded, giving the yyyy-MM form that stored periods use and
                    // convertDate expects.
                    String monthStr = String.format("%s-%02d", year, month);
                    months.add(monthStr);
                }
            } else {
                for (int month = 1; month <= 12; month++) {
                    String monthStr = String.format("%s-%02d", year, month);
                    months.add(monthStr);
                }
            }
        }
        return months;
    }

    /**
     * Inverts code-to-periods into period-to-codes, split into a month map and a year map returned
     * in that order.
     */
    private Map<String, String[]>[] separateMap(Map<String, String[]> inputMap) {
        Map<String, List<String>> months = new HashMap<>();
        Map<String, List<String>> years = new HashMap<>();

        inputMap.forEach((key, values) -> {
            for (String value : values) {
                // A hyphen marks a month; its first four characters also add the code to that
                // year.
                if (value.contains("-")) {
                    // 处理月份项
                    months.computeIfAbsent(value, k -> new ArrayList<>()).add(key);
                    // 同时统计所属年份
                    String year = value.substring(0, 4);
                    // Example: code A with periods Y-03 and Y-04 gives months {Y-03:[A], Y-04:[A]}
                    // and years {Y:[A, A]}, one entry per month.
                    years.computeIfAbsent(year, k -> new ArrayList<>()).add(key);
                } else {
                    // 直接处理年份项
                    years.computeIfAbsent(value, k -> new ArrayList<>()).add(key);
                }
            }
        });

        // The lists become arrays to match the String[] values the calculators expect.
        Map<String, String[]> monthMap = months.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> e.getValue().toArray(new String[0])
                ));

        Map<String, String[]> yearMap = years.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> e.getValue().toArray(new String[0])
                ));

        return new Map[]{monthMap, yearMap};
    }

}
