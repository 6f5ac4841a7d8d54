/*
 * Fills the shared-service-center column of several task list filters. Each entry point builds
 * candidate centers from the bos_org records matched by the main-organisation permission filter
 * for its own entity, then removes centers of excluded types through filterSscBySscTpe. It then
 * sets the remaining list on the column and chooses a default center, which is kept in the page
 * cache so later calls on the same page reuse it. The admin and quality-list paths call
 * setRight(false) when no center remains; the audit path does so when the chosen id is "-1". The
 * quality entry point simply reuses the audit one.
 */
package kd.ssc.task.service.filter.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.PermissionFilterUtil;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.ssc.enums.SSCTypeEnum;
import kd.ssc.enums.approveRebuild.AppTypeEnum;
import kd.ssc.eventSend.util.DutyManageDataHelper;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.helper.ComboItemHelper;
import kd.ssc.task.helper.FormShowParameterHelper;
import kd.ssc.task.service.filter.TaskCommonFilterService;
import kd.ssc.task.service.filter.dto.CommonFilterDTO;

/**
 * 共享中心过滤
 */
public class TaskSscIdFilterServiceImpl implements TaskCommonFilterService {

    public static final Log log = LogFactory.getLog(TaskSscIdFilterServiceImpl.class);


    /**
     * 任务审核
     *
     * @param commonFilterDTO 通用过滤字段dto
     */
    @Override
    public void invokeAudit(CommonFilterDTO commonFilterDTO) {

        // Read before the cache is written below, so null here means this page has no stored
        // center yet and a default must be computed.
        String ssc = commonFilterDTO.getPageCache().get("sscid.id");
        // The entity's main-organisation property, the task_task entity and the app id build the
        // filter applied to bos_org.
        IDataEntityProperty basedataProp = commonFilterDTO.getFc().getEntityType().findProperty(commonFilterDTO.getFc().getEntityType().getMainOrg());
        QFilter mainOrgFilter =
                PermissionFilterUtil.getMainOrgFilter((BasedataProp) basedataProp,
                        "task_task", commonFilterDTO.getAppId());
        List<ComboItem> sscItems = CommonFilterUtil.getComboItems("bos_org", mainOrgFilter);
        //过滤优质管理SSC（排除EHR）
        List<String> sscTypeList = new ArrayList<>();
        sscTypeList.add(SSCTypeEnum.HR.getValue());
        filterSscBySscTpe(sscItems, sscTypeList);
        commonFilterDTO.getCommonFilterColumn().setComboItems(sscItems);
        // 将共享中心列表缓存到页面缓存
        commonFilterDTO.getPageCache().put("myTaskListSscStr",
                SerializationUtils.toJsonString(sscItems.stream().map(ComboItem::getValue).collect(Collectors.toList())));

        if (ssc == null) {
            // First call on the page: the default comes from ComboItemHelper.getSscId with the
            // offered list and the request's org, and is cached under "sscid.id" so the next call
            // takes the else branch.
            String sscId = ComboItemHelper.getSscId(sscItems, RequestContext.get().getOrgId());
            commonFilterDTO.getPageCache().put("sscid.id", sscId);
            commonFilterDTO.getCommonFilterColumn().setDefaultValue(sscId);
            // A "-1" result is still cached and set as default, and setRight(false) is also
            // called.
            if ("-1".equals(sscId)) {
                commonFilterDTO.setRight(false);
            }
        } else {
            // Later calls keep the cached center; the default is only re-applied when a scheme
            // filter is active or isSscid is "true", and isSscid is reset to "false" so it acts
            // once.
            commonFilterDTO.getPageCache().put("sscid.id", ssc);
            String isScheme = commonFilterDTO.getPageCache().get("isSchemeFilter");
            String isSsc = commonFilterDTO.getPageCache().get("isSscid");
            //方案类

            if ("true".equals(isScheme)) {
                //对共享中心字段进行重新设置
                commonFilterDTO.getCommonFilterColumn().setDefaultValue(ssc);
            }
            if ("true".equals(isSsc)) {
                commonFilterDTO.getCommonFilterColumn().setDefaultValue(ssc);
                commonFilterDTO.getPageCache().put("isSscid", "false");
            }
        }
    }

    /**
     * 任务优质
     */
    @Override
    public void invokeQuality(CommonFilterDTO commonFilterDTO) {
        // Shares the audit path's column setup, cache keys and HR exclusion.
        invokeAudit(commonFilterDTO);
    }

    /**
     * 任务管理
     *
     * @param commonFilterDTO 通用过滤字段dto
     */
    @Override
    public void invokeAuditAdmin(CommonFilterDTO commonFilterDTO) {
        // Admin path: permission filter for task_administrate, then user-group handling with true
        // as its flag, then removal of center types chosen by app.
        IDataEntityProperty basedataProp = commonFilterDTO.getFc().getEntityType().findProperty(commonFilterDTO.getFc().getEntityType().getMainOrg());
        QFilter mainOrgFilter = PermissionFilterUtil.getMainOrgFilter((BasedataProp) basedataProp, "task_administrate", commonFilterDTO.getAppId());
        List<ComboItem> sscItems = CommonFilterUtil.getComboItems("bos_org", mainOrgFilter);
        //按用户组方式处理sscItems
        sscItems = CommonFilterUtil.handleUserGroupFilter(sscItems, true, commonFilterDTO);
        //根据应用区分共享中心类型
        IFormView formView = commonFilterDTO.getFormView();
        // A non-empty cusAppId custom parameter overrides the show parameter's app id when
        // choosing which center types to remove.
        String appId = formView.getFormShowParameter().getAppId();
        //存在cusAppId时以其为准
        String cusAppId = (String) formView.getFormShowParameter().getCustomParam("cusAppId");
        if (StringUtils.isNotEmpty(cusAppId)) {
            appId = cusAppId;
        }

        // In the HSTC or HSOM apps GM and FI centers are removed, and untyped centers count as GM
        // so they go too; in any other app HR centers are removed.
        if (AppTypeEnum.HSTC.getValue().equals(appId) || AppTypeEnum.HSOM.getValue().equals(appId)) {
            //过滤优质管理EHR SSC
            List<String> sscTypeList = new ArrayList<>();
            sscTypeList.add(SSCTypeEnum.GM.getValue());
            sscTypeList.add(SSCTypeEnum.FI.getValue());
            filterSscBySscTpe(sscItems, sscTypeList);
        } else {
            //过滤优质管理SSC（排除EHR）
            List<String> sscTypeList = new ArrayList<>();
            sscTypeList.add(SSCTypeEnum.HR.getValue());
            filterSscBySscTpe(sscItems, sscTypeList);
        }

        // The column is required whether or not any center remains.
        commonFilterDTO.getCommonFilterColumn().setMustInput(true);
        if (sscItems.size() > 0) {
            List<ComboItem> comboItemList = commonFilterDTO.getCommonFilterColumn().getComboItems();
            // The column's current option list is emptied in place before the filtered list is
            // set.
            comboItemList.clear();
            commonFilterDTO.getCommonFilterColumn().setComboItems(sscItems);
            String sscid = commonFilterDTO.getPageCache().get("sscid");
            //从首页跳转时使用缓存中的sscid
            if ("true".equals(commonFilterDTO.getPageCache().get("is_firsttime_from_index"))) {
                commonFilterDTO.getCommonFilterColumn().setDefaultValue(sscid);
                commonFilterDTO.getCommonFilterColumn().setDefValue(sscid);
                return;
            }
            // isfirstSetSSC is absent only on the first call; the computed default is cached under
            // "sscid" and the flag is stored, so later calls keep that center and only an active
            // scheme filter re-applies it.
            if (null == commonFilterDTO.getPageCache().get("isfirstSetSSC")) {
                sscid = ComboItemHelper.getSscId(sscItems, RequestContext.get().getOrgId());
                commonFilterDTO.getPageCache().put("sscid", sscid);
                commonFilterDTO.getPageCache().put("isfirstSetSSC", "false");
                commonFilterDTO.getCommonFilterColumn().setDefaultValue(sscid);
                commonFilterDTO.getCommonFilterColumn().setDefValue(sscid);
            } else {
                if ("true".equals(commonFilterDTO.getPageCache().get("isSchemeFilter"))) {
                    //方案类
                    //对共享中心字段进行重新设置
                    commonFilterDTO.getCommonFilterColumn().setDefaultValue(sscid);
                    commonFilterDTO.getCommonFilterColumn().setDefValue(sscid);
                }
            }
        } else {
            // With no center left, the column's options and default are left as they were and only
            // setRight(false) is called.
            commonFilterDTO.setRight(false);
        }
    }

    /**
     * 质检管理列表处理
     *
     * @param commonFilterDTO 通用过滤字段dto
     */

    @Override
    public void invokeQualityList(CommonFilterDTO commonFilterDTO) {
        // The qualitysscid and sources show parameters let the quality sample library preselect a
        // center.
        List<Object> sscIds = (List<Object>) FormShowParameterHelper.getParameterByKey(commonFilterDTO.getFormView(), "qualitysscid");
        String source = (String) FormShowParameterHelper.getParameterByKey(commonFilterDTO.getFormView(), "sources");
        IDataEntityProperty basedataProp = commonFilterDTO.getFc().getEntityType().findProperty(commonFilterDTO.getFc().getEntityType().getMainOrg());
        QFilter mainOrgFilter = PermissionFilterUtil.getMainOrgFilter((BasedataProp) basedataProp, "task_doqualitymanagement", commonFilterDTO.getAppId());
        // "-1" is the value cached when no center remains.
        String sscid = "-1";
        // User-group handling below gets false as its flag, unlike the admin path.
        List<ComboItem> sscItems = CommonFilterUtil.getComboItems("bos_org", mainOrgFilter);
        //按用户组方式处理sscItems
        sscItems = CommonFilterUtil.handleUserGroupFilter(sscItems, false, commonFilterDTO);
        //根据应用区分共享中心类型
        IFormView formView = commonFilterDTO.getFormView();
        String appId = formView.getFormShowParameter().getAppId();
        //存在cusAppId时以其为准
        String cusAppId = (String) formView.getFormShowParameter().getCustomParam("cusAppId");
        if (StringUtils.isNotEmpty(cusAppId)) {
            appId = cusAppId;
        }
        // Same app-based type choice as the admin path, collected into one list and applied once.
        List<String> sscTypeList = new ArrayList<>();
        if (AppTypeEnum.HSTC.getValue().equals(appId) || AppTypeEnum.HSOM.getValue().equals(appId)) {
            //过滤优质管理EHR SSC
            sscTypeList.add(SSCTypeEnum.GM.getValue());
            sscTypeList.add(SSCTypeEnum.FI.getValue());
        } else {
            //过滤优质管理SSC（排除EHR）
            sscTypeList.add(SSCTypeEnum.HR.getValue());
        }
        filterSscBySscTpe(sscItems, sscTypeList);
        log.info("mainOrgFilter: " + mainOrgFilter + "***sscItems.size=" + sscItems.size() + "***");
        if (sscItems.size() > 0) {
            List<ComboItem> listcomitemSsc = commonFilterDTO.getCommonFilterColumn().getComboItems();
            listcomitemSsc.clear();
            commonFilterDTO.getCommonFilterColumn().setComboItems(sscItems);
            // A cached center takes priority: when present it is reused and the column's default
            // is not touched.
            String cahceSscid = commonFilterDTO.getPageCache().get("CACHE_QUALITYCHECKMANAGEMENT_SSCID");
            if (StringUtils.isEmpty(cahceSscid)) {
                // From the quality sample library the first qualitysscid entry is used, so [300,
                // 400] gives "300"; a null list or a null first entry gives null, which is then
                // passed on as default and cached.
                if ("qualitysamplelibrary".equalsIgnoreCase(source)) {
                    sscid = sscIds != null && sscIds.get(0) != null ? sscIds.get(0).toString() : null;
                } else {
                    sscid = ComboItemHelper.getSscId(sscItems, RequestContext.get().getOrgId());
                }
                commonFilterDTO.getCommonFilterColumn().setDefaultValue(sscid);
            } else {
                sscid = cahceSscid;
            }
            // Cached on each call with centers, so a later call on the same page takes the cached
            // branch.
            commonFilterDTO.getPageCache().put("CACHE_QUALITYCHECKMANAGEMENT_SSCID", sscid);
        } else {
            commonFilterDTO.setRight(false);
            // Caches "-1" in this case as well.
            commonFilterDTO.getPageCache().put("CACHE_QUALITYCHECKMANAGEMENT_SSCID", sscid);
        }
        // The column is made required after the branch, in both cases.
        commonFilterDTO.getCommonFilterColumn().setMustInput(true);
    }

    /**
     * 根据sscType过滤ssc：移除类型在sscTypeList中的共享中心，未设置类型的按GM处理
     */
    private void filterSscBySscTpe(List<ComboItem> sscItems, List<String> sscTypeList) {
        // Removes in place every item whose center type is in sscTypeList, using a single batch
        // lookup keyed by the item values parsed as Long. With [HR], an HR-typed item is dropped
        // while an untyped one counts as GM and stays. A null or empty list is left unchanged.
        if (CollectionUtils.isNotEmpty(sscItems)) {
            // Each item value must parse as a long, or Long.valueOf throws NumberFormatException.
            List<Long> sscIdList = sscItems.stream().map(p -> Long.valueOf(p.getValue())).collect(Collectors.toList());
            Map<Long, String> sscTypeMap = DutyManageDataHelper.getSSCTypeByBatch(sscIdList);
            for (Iterator<ComboItem> iterator = sscItems.iterator(); iterator.hasNext(); ) {
                ComboItem sscItem = iterator.next();
                Long sscId = Long.valueOf(sscItem.getValue());
                String sscType = sscTypeMap.get(sscId);
                // A center missing from the map, or mapped to an empty type, is treated as GM.
                if (StringUtils.isEmpty(sscType)) {
                    sscType = SSCTypeEnum.GM.getValue();
                }
                if (sscTypeList.contains(sscType)) {
                    // Removing through the iterator avoids the ConcurrentModificationException a
                    // direct list removal would raise here, and it changes the caller's own list.
                    iterator.remove();
                }
            }
        }
    }
}
