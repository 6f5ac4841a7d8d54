/*
 * Installs a list data provider that, after loading each page of task rows, adds a string column
 * "voucherstat" with the audit status of vouchers generated from each task's bill. The page's row
 * ids drive a query for each task's billid and bill type number. Bill ids are grouped per type,
 * sent to the "fi"/"ai" DapQueryDataService to resolve voucher ids, then read from gl_voucher with
 * statuses aggregated per bill. Results collect in a map keyed by bill id string, which
 * setVoucherFields maps back to rows through a task-to-bill map. The provider is installed only
 * when both ai_daptracker and gl_voucher exist.
 */
package kd.ssc.task.formplugin.voucher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.Voucher.algo.BillStatusAggFunction;
import kd.ssc.Voucher.algo.JoinIdAggFunction;
import kd.ssc.task.formplugin.util.MetadataUtil;
import kd.ssc.task.formplugin.util.VoucherUtil;

/**
 * 任务管理列表，实时查询凭证审核状态。
 */
public class TaskAdministrateVoucherListPlugin extends AbstractListPlugin {
    private static final String LISTSTA = "voucherstat";


    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        //判断是否存在凭证报表
        boolean aiTracker = MetadataUtil.existEntity("ai_daptracker");//实时凭证追踪表
        boolean glVoucher = MetadataUtil.existEntity("gl_voucher");//凭证表
        // Without both entities the default provider stays in place and no voucherstat column is
        // added.
        if (aiTracker && glVoucher) {
            args.setListDataProvider(new MyListDataProvider());
        }
    }

    /**
     * 为列表行设置凭证审核状态
     */
    private void setVoucherFields(String entityName, DynamicObjectCollection rows,List<Long> ids) {
        if(rows.isEmpty()) {
            return;
        }
        //是否是金蝶云苍穹来源的财务系统
        boolean fiSsc = !notFiSscType(entityName,ids.get(0));
        if (!fiSsc) { // 不是金蝶来源的财务系统，则不显示凭证相关信息
            return;
        }
        //增加动态属性
        if (!rows.get(0).getDataEntityType().getProperties().containsKey(LISTSTA)) {
            rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty(LISTSTA, String.class, null));
        }
        // Maps each task id to its bill id string, the key later used to look up resultMap.
        Map<Long, String> taskIdBillIdMap = new HashMap<>(ids.size());

        // 查询关联的凭证数据： billid,billtypenumber
        // query : <billid,billtypenumber,join_billids>
        Map<String, Map<String, String>> resultMap = new HashMap<>(ids.size());

        // 查询租户字段标识符中的凭证单据ID、单据数据标识
        // query : id,billid ,[billtype.bindbill.number]billtypenumber
        String algoKey = this.getPluginName()+".setVoucherFields()";
        QFilter idsFilter = new QFilter( "id", "in", ids);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entityName,
                "id,billid,billtype.bindbill.number billtypenumber",
                new QFilter[]{idsFilter},
                null)) {

            // A copy feeds the grouping so the original dataSet can still be iterated below to
            // build the task-to-bill map.
            try (DataSet copyDataSet = dataSet.copy();
                 DataSet groupBillTypeDataSet = copyDataSet
                         .select("billid,billtypenumber")
                         .groupBy(new String[]{"billtypenumber"})
                         .agg(new JoinIdAggFunction(), "billid", "joinids").finish()) {

                if (dataSet.hasNext()) {
                    for (Row r : dataSet) {
                        taskIdBillIdMap.put(r.getLong("id"), r.getString("billid"));
                    }
                    for (Row item : groupBillTypeDataSet) {
                        String bilTypeNum = item.getString("billtypenumber");
                        String joinIds = item.getString("joinids");
                        // One voucher service call per bill type; each call adds its bills to the
                        // shared resultMap.
                        queryVoucherInfo(bilTypeNum, joinIds, resultMap);
                    }
                }
            }
        }
        //设置凭证审核状态
        for (DynamicObject row : rows) {
            Long taskId = Long.valueOf(row.getPkValue().toString());

            // Rows whose bill has no vouchers, or whose task the query did not return, are skipped
            // and keep no status.
            if (null == resultMap.get(taskIdBillIdMap.get(taskId))) {
                continue;
            }

            String billnos = resultMap.get(taskIdBillIdMap.get(taskId)).get("billnos");
            String status = resultMap.get(taskIdBillIdMap.get(taskId)).get("status");

            row.set(LISTSTA, status);
        }
    }

    /**
     * Returns true, meaning vouchers are not shown, when no task row is found for taskId.
     */
    private boolean notFiSscType(String entityName, Long taskId) {
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass() + "notFiSscType()#1", entityName,
                "sscid.id", new QFilter("id", "=", taskId).toArray(), null, 1)) {
            Iterator<Row> it = ds.iterator();
            if (it.hasNext()) {
                Row r = it.next();
                return VoucherUtil.notFISscType(r.getString("sscid.id"));
            }
        }
        return true;
    }

    class MyListDataProvider extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            EntityType entityType = getEntityType();
            String entityName = entityType.getName();
            if (entityType instanceof QueryEntityType) {
                entityName = ((QueryEntityType) entityType).getEntityName();
            }

            // The page is loaded as usual first; ids come from each row's primary key.
            DynamicObjectCollection rows = super.getData(start, limit);
            List<Long> ids = new ArrayList<>();
            rows.forEach(v -> ids.add(Long.valueOf(v.getPkValue().toString())));
            if (ids.size() > 0) {
                setVoucherFields(entityName, rows, ids);
            }
            return rows;
        }
    }

    private void queryVoucherInfo(String billTypeNum, String joinBillIds,
                                  Map<String, Map<String, String>> resultMap) {

        // Empty joined ids leave nothing to look up for this bill type.
        if (StringUtils.isEmpty(joinBillIds)) {
            return;
        }

        Set<Long> billIds = Arrays.stream(joinBillIds.split(",")).map(Long::valueOf).collect(Collectors.toSet());
        // The service returns a set of voucher ids per bill id; all sets are flattened into one
        // list for a single gl_voucher query.
        Map<Long, Set<Long>> billVoucherIds = (Map<Long, Set<Long>>) DispatchServiceHelper.invokeBizService("fi", "ai",
                "DapQueryDataService", "getVoucherInfofromBill", new Object[]{billTypeNum, billIds});
        List<Long> voucherIds = new ArrayList<>(billIds.size());
        billVoucherIds.values().forEach(voucherIds::addAll);

        String algoKey = this.getClass()+".queryVoucherInfo()_0";
        //对BillId和VoucherId建立关联dataset
        try (DataSet billVoucherDs = createBillVoucherIdDataSet(billVoucherIds)) {
            try(DataSet voucherDs = QueryServiceHelper.queryDataSet(algoKey,
                    "gl_voucher",
                    "id, billno, billstatus",
                    new QFilter("id", "in", voucherIds).toArray(),
                    null)){

                // The inner join drops pairs whose voucher is not found in gl_voucher. Grouping by
                // bill then joins voucher numbers with ";" and combines statuses through
                // BillStatusAggFunction. For example, bill 11 with vouchers V1 and V2 gets billnos
                // "V1;V2".
                try(DataSet joinDs = billVoucherDs.join(voucherDs, JoinType.INNER)
                        .on("voucherid", "id")
                        .select(new String[]{"billid", "billno", "billstatus"})
                        .finish();
                    DataSet resultDs = joinDs.groupBy(new String[]{"billid"})
                        .groupConcat("billno", "billnos", ";")
                        .agg(new BillStatusAggFunction(';'), "billstatus", "status")
                        .finish()) {
                    for (Row row : resultDs) {
                        Map<String, String> reMap = new HashMap<>(2);
                        reMap.put("billnos", row.getString("billnos"));
                        reMap.put("status", row.getString("status"));
                        // Keyed by the billid string so it matches the values stored in
                        // taskIdBillIdMap.
                        resultMap.put(row.getString("billid"), reMap);
                    }
                }
            }
        }
    }

    /**
     * 根据凭证和单据Id集合创建关联的（billid，voucherid）数据集
     */
    private DataSet createBillVoucherIdDataSet(Map<Long, Set<Long>> billVoucherIds) {
        // 创建rowMeta
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("billid", DataType.LongType),
                new Field("voucherid", DataType.LongType)});

        // Each bill–voucher pair becomes one row: a bill with three vouchers gives three rows, and
        // a bill with an empty set gives none.
        DataSetBuilder dsBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
        for (Map.Entry<Long, Set<Long>> entry : billVoucherIds.entrySet()) {
            for (Long voucherId : entry.getValue()) {
                dsBuilder.append(new Object[]{entry.getKey(), voucherId});
            }
        }

        return dsBuilder.build();
    }

}
