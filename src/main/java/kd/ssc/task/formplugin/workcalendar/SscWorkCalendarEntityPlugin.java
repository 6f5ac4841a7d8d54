/*
 * Backs the form that sets a shared center's work calendar: it fills the period and time combo
 * boxes, prefills them from the center's newest ssc_workcalendarsetting record, and warns as
 * conflicting weekday boxes are ticked. On save_donothing, beforeDoOperation validates, then in
 * one transaction deletes the center-level entries in the range and saves one dated entry per day,
 * in headers of up to seven days. In init mode it first cancels and asks for confirmation;
 * confirmCallBack marks the page cache and re-invokes the operation. afterDoOperation then queues
 * one message per year and group and, in init mode, stores a snapshot record.
 */
package kd.ssc.task.formplugin.workcalendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.i18n.api.enums.DateType;
import kd.bos.i18n.mservice.I18nServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.enums.workcalendar.SscDateType;
import kd.ssc.enums.workcalendar.SscLevelType;
import kd.ssc.enums.workcalendar.SscTimeType;
import kd.ssc.task.formplugin.pojo.workcalendar.WorkCalendarTaskMessage;
import kd.ssc.task.formplugin.util.SscWorkCalendarLoadService;
import kd.ssc.task.formplugin.util.SscWorkCalendarUtil;
import kd.ssc.task.util.DateUtil;
import kd.ssc.task.workcalendar.WorkingPlanHelper;
import kd.ssc.task.workcalendar.pojo.ExceptionalDate;
import kd.ssc.task.workcalendar.pojo.Holiday;

/**
 * Instance fields are not used to carry state between events; what must survive lives in the
 * model, in the page cache keys init and initSave, or in the form's custom parameters.
 */
public class SscWorkCalendarEntityPlugin extends AbstractFormPlugin
{
    private static final Log log = LogFactory.getLog(SscWorkCalendarEntityPlugin.class);
    private static final int fromDateIndex = 0;
    private static final int toDateIndex = 1;
    
    /**
     * Year combos are built here because their range depends only on the current year and the init
     * parameter; day, hour and minute combos are built later in afterCreateNewData.
     */
    @Override
    public void initialize() {
        addClickListeners(new String[] {
            "btnsave"
        });
        initProperty();
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        // ssccenterid is concatenated into a string and parsed as a long below, so it must hold a
        // numeric id; the same value becomes the ssccenter field at the end of this method.
        Object ssccenterid = getParamFrom().get("ssccenterid");
        // The unboxing cast requires init to be present as a Boolean; a missing value throws
        // NullPointerException.
        boolean init = (boolean)getParamFrom().get("init");
        if (init) {
            // 共享中心工作日历只允许初始化一次。结束初始化后，不允许维护历史日期。请确认后进行设置。
            this.getView().showTipNotification(ResManager.loadKDString("共享中心工作日历只允许初始化一次。结束初始化后，不允许维护历史日期。请确认后进行设置。", "SscWorkCalendarEntityPlugin_12", "ssc-task-formplugin", new Object[0]), 60000);
            // Two flags with separate jobs: init makes afterDoOperation store the init snapshot,
            // initSave makes beforeDoOperation ask for confirmation before generating;
            // confirmCallBack later changes only initSave.
            this.getPageCache().put("init", "1");
            this.getPageCache().put("initSave", "1");
        }
        Calendar cal = Calendar.getInstance();
        int currentYear = cal.get(Calendar.YEAR);
        
        // Only the newest setting by creation time is used as the template for the new form.
        String orderby = "createtime desc";
        DynamicObjectCollection objs =
            QueryServiceHelper.query("ssc_workcalendarsetting", "*",
                new QFilter[] {new QFilter("ssccenter", "=", Long.parseLong(ssccenterid + ""))}, orderby);
        // A center with no saved setting falls to the else branch and gets today's date for both
        // ends of the period.
        if (objs != null && objs.size() > 0) {
            DynamicObject o = objs.get(0);
            int expiringyearfrom = o.getInt("expiringyearfrom");
            String expiringmonthfrom = o.getString("expiringmonthfrom");
            String expiringdayfrom = o.getString("expiringdayfrom");
            int expiringyearto = o.getInt("expiringyearto");
            String expiringmonthto = o.getString("expiringmonthto");
            String expiringdayto = o.getString("expiringdayto");
            
            // Morning values are read as ints and turned into strings to match the string values
            // of the hour and minute combo items.
            String hourofbegintimeam = o.getInt("hourofbegintimeam") + "";
            String minofbegintimeam = o.getInt("minofbegintimeam") + "";
            String hourofendtimeam = o.getInt("hourofendtimeam") + "";
            String minofendtimeam = o.getInt("minofendtimeam") + "";
            String hourofbegintimepm = o.getString("hourofbegintimepm");
            String minofbegintimepm = o.getInt("minofbegintimepm") + "";
            String hourofendtimepm = o.getString("hourofendtimepm");
            String minofendtimepm = o.getInt("minofendtimepm") + "";
            
            // Collects the 21 weekday flags, seven each for full rest, morning half day and
            // afternoon half day, so they can be copied in one loop.
            Map<String, Boolean> map = new HashMap<>(21);
            // 全天固定休息日
            boolean issunrest = o.getBoolean("issunrest");
            boolean ismonrest = o.getBoolean("ismonrest");
            boolean istuerest = o.getBoolean("istuerest");
            boolean iswedrest = o.getBoolean("iswedrest");
            boolean isthurest = o.getBoolean("isthurest");
            boolean isfrirest = o.getBoolean("isfrirest");
            boolean issatrest = o.getBoolean("issatrest");
            map.put("issunrest", issunrest);
            map.put("ismonrest", ismonrest);
            map.put("istuerest", istuerest);
            map.put("iswedrest", iswedrest);
            map.put("isthurest", isthurest);
            map.put("isfrirest", isfrirest);
            map.put("issatrest", issatrest);
            
            // 早上半天工作日
            boolean ishalfsunrestam = o.getBoolean("ishalfsunrestam");
            boolean ishalfmonrestam = o.getBoolean("ishalfmonrestam");
            boolean ishalftuerestam = o.getBoolean("ishalftuerestam");
            boolean ishalfwedrestam = o.getBoolean("ishalfwedrestam");
            boolean ishalfthurestam = o.getBoolean("ishalfthurestam");
            boolean ishalffrirestam = o.getBoolean("ishalffrirestam");
            boolean ishalfsatrestam = o.getBoolean("ishalfsatrestam");
            map.put("ishalfsunrestam", ishalfsunrestam);
            map.put("ishalfmonrestam", ishalfmonrestam);
            map.put("ishalftuerestam", ishalftuerestam);
            map.put("ishalfwedrestam", ishalfwedrestam);
            map.put("ishalfthurestam", ishalfthurestam);
            map.put("ishalffrirestam", ishalffrirestam);
            map.put("ishalfsatrestam", ishalfsatrestam);
            
            // 下午半天工作日
            boolean ishalfsunrestpm = o.getBoolean("ishalfsunrestpm");
            boolean ishalfmonrestpm = o.getBoolean("ishalfmonrestpm");
            boolean ishalftuerestpm = o.getBoolean("ishalftuerestpm");
            boolean ishalfwedrestpm = o.getBoolean("ishalfwedrestpm");
            boolean ishalfthurestpm = o.getBoolean("ishalfthurestpm");
            boolean ishalffrirestpm = o.getBoolean("ishalffrirestpm");
            boolean ishalfsatrestpm = o.getBoolean("ishalfsatrestpm");
            map.put("ishalfsunrestpm", ishalfsunrestpm);
            map.put("ishalfmonrestpm", ishalfmonrestpm);
            map.put("ishalftuerestpm", ishalftuerestpm);
            map.put("ishalfwedrestpm", ishalfwedrestpm);
            map.put("ishalfthurestpm", ishalfthurestpm);
            map.put("ishalffrirestpm", ishalffrirestpm);
            map.put("ishalfsatrestpm", ishalfsatrestpm);
            
            // 只回填已勾选的选项
            for (Map.Entry<String, Boolean> entry : map.entrySet()) {
                String mapKey = entry.getKey();
                boolean mapValue = entry.getValue();
                if (mapValue) {
                    this.getModel().setValue(mapKey, mapValue);
                }
            }
            IDataModel model = this.getModel();
            // 有效期起始年早于当前年时，整体顺延到当前年
            if (expiringyearfrom < currentYear) {
                int deviation = currentYear - expiringyearfrom;
                expiringyearfrom = expiringyearfrom + deviation;
                expiringyearto = expiringyearto + deviation;
            }
            // 初始化日期
            model.setValue("expiringyearfrom", expiringyearfrom);
            model.setValue("expiringmonthfrom", expiringmonthfrom);
            model.setValue("expiringdayfrom", expiringdayfrom);
            model.setValue("expiringyearto", expiringyearto);
            model.setValue("expiringmonthto", expiringmonthto);
            model.setValue("expiringdayto", expiringdayto);
            
            // 工作日设置
            model.setValue("hourofbegintimeam", hourofbegintimeam);
            model.setValue("minofbegintimeam", minofbegintimeam);
            model.setValue("hourofendtimeam", hourofendtimeam);
            model.setValue("minofendtimeam", minofendtimeam);
            model.setValue("hourofbegintimepm", hourofbegintimepm);
            model.setValue("minofbegintimepm", minofbegintimepm);
            model.setValue("hourofendtimepm", hourofendtimepm);
            model.setValue("minofendtimepm", minofendtimepm);

            boolean getHoliday = o.getBoolean("getholiday");
            model.setValue("getholiday", getHoliday);

            // 初始化日
            genDayComboItems("expiringdayfrom", expiringyearfrom,
                    Integer.parseInt(expiringmonthfrom));
            genDayComboItems("expiringdayto", expiringyearto, Integer.parseInt(expiringmonthto));
        } else {
            // Calendar.MONTH is zero-based, hence the plus one; both period ends are set to today.
            int currentMonth = cal.get(Calendar.MONTH) + 1;
            int currentDay = cal.get(Calendar.DATE);
            this.getModel().setValue("expiringyearfrom", currentYear);
            this.getModel().setValue("expiringmonthfrom", currentMonth);
            this.getModel().setValue("expiringdayfrom", currentDay);
            this.getModel().setValue("expiringyearto", currentYear);
            this.getModel().setValue("expiringmonthto", currentMonth);
            this.getModel().setValue("expiringdayto", currentDay);
            genDayComboItems("expiringdayfrom", currentYear, currentMonth);
            genDayComboItems("expiringdayto", currentYear, currentMonth);
        }
        
        // Hour and minute lists do not depend on saved data, so they are built after either
        // branch.
        genHourAmComboItems("hourofbegintimeam");
        genHourAmComboItems("hourofendtimeam");
        genHourPmComboItems("hourofbegintimepm");
        genHourPmComboItems("hourofendtimepm");
        genMinComboItems("minofbegintimeam");
        genMinComboItems("minofendtimeam");
        genMinComboItems("minofbegintimepm");
        genMinComboItems("minofendtimepm");
        // 初始化ssccenter
        this.getModel().setValue("ssccenter", Long.parseLong(ssccenterid + ""));
    }
    
    /**
     * 初始化
     */
    private void initProperty() {
        Calendar cal = Calendar.getInstance();
        int currentYear = cal.get(Calendar.YEAR);
        // Both period ends share the same year list.
        genYearComboItems("expiringyearfrom", currentYear);
        genYearComboItems("expiringyearto", currentYear);
    }
    
    /**
     * 年
     */
    private void genYearComboItems(String propertyName, int currentYear) {
        ComboEdit propertyField = (ComboEdit)this.getControl(propertyName);
        List<ComboItem> propertyItems = new ArrayList<>(11);
        // Normal mode offers eleven years, the current one through ten years ahead, because the
        // loop includes both bounds.
        int length = 10;
        boolean init = (boolean)getParamFrom().get("init");
        // In init mode the list starts at 2010 and spans 21 years, through 2030, so historical
        // periods can be chosen.
        if (init) {
            currentYear = 2010;
            length = 20;
        }
        for (int i = 0; i <= length; i++) {
            String year = String.valueOf(currentYear + i);
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(year));
            comboItem.setValue(year);
            propertyItems.add(comboItem);
        }
        propertyField.setComboItems(propertyItems);
    }
    
    /**
     * 日
     */
    private void genDayComboItems(String propertyName, int currentYear, int currentMonth) {
        ComboEdit propertyField = (ComboEdit)this.getControl(propertyName);
        // The day count is the third dash-separated part of the util's last-day string; for
        // example a value such as 2024-02-29 yields 29 items, 1 through 29. Item values are
        // unpadded strings.
        String lastDay = SscWorkCalendarUtil.getLastDayOfMonth(currentYear, currentMonth);
        int len = Integer.parseInt(lastDay.split("-")[2]);
        List<ComboItem> propertyItems = new ArrayList<>(len);
        for (int i = 0; i < len; i++) {
            String day = String.valueOf(i + 1);
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(day));
            comboItem.setValue(day);
            propertyItems.add(comboItem);
        }
        propertyField.setComboItems(propertyItems);
    }
    
    /**
     * 上午时
     */
    private void genHourAmComboItems(String propertyName) {
        ComboEdit propertyField = (ComboEdit)this.getControl(propertyName);
        // The loop runs while i is at most 12, giving 13 morning hours from 0 to 12 inclusive.
        int len = 12;
        List<ComboItem> propertyItems = new ArrayList<>(len);
        for (int i = 0; i <= len; i++) {
            String hourAm = String.valueOf(i);
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(hourAm));
            comboItem.setValue(hourAm);
            propertyItems.add(comboItem);
        }
        propertyField.setComboItems(propertyItems);
    }
    
    /**
     * 下午时
     */
    private void genHourPmComboItems(String propertyName) {
        ComboEdit propertyField = (ComboEdit)this.getControl(propertyName);
        int len = 12;
        List<ComboItem> propertyItems = new ArrayList<>(len);
        // Afternoon hours run from 12 through 23, twelve items; 12 appears in both hour lists.
        for (int i = 12; i <= 23; i++) {
            String hourPm = String.valueOf(i);
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(hourPm));
            comboItem.setValue(hourPm);
            propertyItems.add(comboItem);
        }
        propertyField.setComboItems(propertyItems);
    }
    
    /**
     * 分
     */
    private void genMinComboItems(String propertyName) {
        ComboEdit propertyField = (ComboEdit)this.getControl(propertyName);
        int len = 60;
        List<ComboItem> propertyItems = new ArrayList<>(len);
        // Minutes 0 through 59 as unpadded strings.
        for (int i = 0; i < len; i++) {
            String min = String.valueOf(i);
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(min));
            comboItem.setValue(min);
            propertyItems.add(comboItem);
        }
        propertyField.setComboItems(propertyItems);
    }
    
    /**
     * 属性变化
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String prop = e.getProperty().getName();
        // 当有控制属性变化时，则验证时间段插件是否有冲突
        if (!"issunrest".equals(prop)
            && !"ishalfsunrestam".equals(prop)
            && !"ishalfsunrestpm".equals(prop)) {} 
        else {
            verification(prop, "issunrest", 
                "ishalfsunrestam", 
                "ishalfsunrestpm");
        }
        if (!"ismonrest".equals(prop)
            && !"ishalfmonrestam".equals(prop)
            && !"ishalfmonrestpm".equals(prop)) {} 
        else {
            verification(prop, "ismonrest", 
                "ishalfmonrestam", 
                "ishalfmonrestpm");
        }
        if (!"istuerest".equals(prop)
            && !"ishalftuerestam".equals(prop)
            && !"ishalftuerestpm".equals(prop)) {} 
        else {
            verification(prop, "istuerest",
                "ishalftuerestam", 
                "ishalftuerestpm");
        }
        if (!"iswedrest".equals(prop)
            && !"ishalfwedrestam".equals(prop)
            && !"ishalfwedrestpm".equals(prop)) {} 
        else {
            verification(prop, "iswedrest", 
                "ishalfwedrestam", 
                "ishalfwedrestpm");
        }
        if (!"isthurest".equals(prop)
            && !"ishalfthurestam".equals(prop)
            && !"ishalfthurestpm".equals(prop)) {} 
        else {
            verification(prop, "isthurest",
                "ishalfthurestam", 
                "ishalfthurestpm");
        }
        if (!"isfrirest".equals(prop)
            && !"ishalffrirestam".equals(prop)
            && !"ishalffrirestpm".equals(prop)) {} 
        else {
            verification(prop, "isfrirest", 
                "ishalffrirestam", 
                "ishalffrirestpm");
        }
        if ("issatrest".equals(prop)
            || "ishalfsatrestam".equals(prop)
            || "ishalfsatrestpm".equals(prop)) {
            verification(prop, "issatrest",
                "ishalfsatrestam", 
                "ishalfsatrestpm");
        }
        // Changing a year or month of either period end rebuilds that end's day list, since the
        // month length may differ; the selected day value itself is not changed here.
        switch (prop) {
            case "expiringyearfrom":
                // Year and month are read back from the model and must be non-null numeric strings
                // for parseInt.
                int expiringyearfrom_y = Integer.parseInt(this.getModel()
                    .getValue("expiringyearfrom").toString());
                int expiringmonthfrom_y = Integer.parseInt(this.getModel()
                    .getValue("expiringmonthfrom").toString());
                genDayComboItems("expiringdayfrom", expiringyearfrom_y, expiringmonthfrom_y);
                break;
            case "expiringmonthfrom":
                int expiringyearfrom_m = Integer.parseInt(this.getModel()
                    .getValue("expiringyearfrom").toString());
                int expiringmonthfrom_m = Integer.parseInt(this.getModel()
                    .getValue("expiringmonthfrom").toString());
                genDayComboItems("expiringdayfrom", expiringyearfrom_m, expiringmonthfrom_m);
                break;
            case "expiringyearto":
                int expiringyearto_y = Integer.parseInt(this.getModel()
                    .getValue("expiringyearto").toString());
                int expiringmonthto_y = Integer.parseInt(this.getModel()
                    .getValue("expiringmonthto").toString());
                genDayComboItems("expiringdayto", expiringyearto_y, expiringmonthto_y);
                break;
            case "expiringmonthto":
                int expiringyearto_m = Integer.parseInt(this.getModel()
                    .getValue("expiringyearto").toString());
                int expiringmonthto_m = Integer.parseInt(this.getModel()
                    .getValue("expiringmonthto").toString());
                genDayComboItems("expiringdayto", expiringyearto_m, expiringmonthto_m);
                break;
            default:
                break;
        }
    }
    
    /**
     * 验证
     */
    private void verification(String prop, String allDay, String amDay, String pmDay) {
        // The casts assume all three flags hold Booleans in the model.
        boolean am = (boolean)this.getModel().getValue(amDay);
        boolean pm = (boolean)this.getModel().getValue(pmDay);
        boolean rest = (boolean)this.getModel().getValue(allDay);
        // Only warns; nothing is unticked, and the same rules are enforced again by
        // dateExclusionValidate at save time. Both messages can appear for one change.
        if (rest && (am || pm)) {
            this.getView().showTipNotification(ResManager
                .loadKDString("固定休息日和半天工作日不能勾选同一天。", "SscWorkCalendarEntityPlugin_3", "ssc-task-formplugin", new Object[0]));
        }
        if (am && pm) {
            this.getView().showTipNotification(ResManager
                .loadKDString("“半工作日”不能同时勾选上午和下午。", "SscWorkCalendarEntityPlugin_4", "ssc-task-formplugin", new Object[0]));
        }
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        if (source instanceof AbstractOperate) {
            AbstractOperate op = (AbstractOperate)source;
            // Only the save_donothing operation is handled; other operations pass through
            // unchanged.
            if ("save_donothing".equalsIgnoreCase(op.getOperateKey())) {
                
                // 如未修改数据，则不重新构建
                if (!this.getModel().getDataChanged()) {
                    // Cancelling and closing leaves stored calendar data untouched when nothing
                    // was edited.
                    args.cancel = true;
                    this.getView().close();
                    return;
                }

                // Validation runs before the init check, so the confirmation box only appears for
                // a form that already passes every check.
                if (validate()) {
                    // 初始化时，保存前先弹出确认框；确认后再执行保存
                    String init = this.getPageCache().get("initSave");
                    // initSave is 1 only on the first pass in init mode; confirmCallBack sets it
                    // to -1, so the re-invoked operation skips this branch and generates.
                    if (StringUtils.isNotBlank(init) && init.equals("1")) {
                        ConfirmCallBackListener initSave = new ConfirmCallBackListener("initSave");
                        this.getView().showConfirm(ResManager.loadKDString(
                            "共享中心工作日历只允许初始化一次。结束初始化后，不允许维护历史日期。确定要结束初始化吗？",
                            "SscWorkCalendarEntityPlugin_13", "ssc-task-formplugin", new Object[0]), MessageBoxOptions.OKCancel, initSave);

                        // The current pass is cancelled; generation waits until the user confirms.
                        args.setCancel(true);
                    } else {
                        log.debug("开始批量设置工作日历");
                        // Generation and its database writes happen here, before the operation
                        // itself runs; a false result cancels the operation.
                        boolean isSuccess = generateDateNew();
                        if (!isSuccess) {
                            args.setCancel(true);
                        }

                    }
                } else {
                    args.cancel = true;
                }
            }
        }
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        Object source = args.getSource();
        AbstractOperate op = (AbstractOperate)source;
        if ("save_donothing".equalsIgnoreCase(op.getOperateKey())) {
            // The raw custom parameter is used as the center id for both the sync and the init
            // record.
            String ssc = getParamFrom().get("ssccenterid") + "";
            // 发送消息，将更新同步到共享中心的各个组
            synchroData(ssc);
            // Only the init key is checked here, so the snapshot is written on this form's saves
            // in init mode whatever initSave holds.
            String init = this.getPageCache().get("init");
            if (StringUtils.isNotBlank(init) && init.equals("1")) {
                // Records who ended initialization, when, and the whole form entity serialized to
                // JSON.
                DynamicObject initData = BusinessDataServiceHelper.newDynamicObject("ssc_workcalendar_init");
                initData.set("initssc", ssc);
                initData.set("inituser", RequestContext.get().getUserId());
                initData.set("initdate", new Date());
                initData.set("initcontent_tag", SerializationUtils.toJsonString(this.getModel().getDataEntity()));
                SaveServiceHelper.save(new DynamicObject[] {initData});
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Only the initSave confirmation is acted on; any other result leaves initSave at 1, so
        // the next save asks again.
        if (event.getCallBackId().equals("initSave")) {
            if (event.getResult().equals(MessageBoxResult.Yes)) {
                log.debug("开始初始化工作日历");
                // 标记已确认，再次执行保存时不再弹出确认框
                this.getPageCache().put("initSave", "-1");
                // Re-running the operation goes back through beforeDoOperation, which validates
                // again and now generates.
                this.getView().invokeOperation("save_donothing");
            }
        }
    }
    
    /**
     * 验证
     * @return boolean
     */
    private boolean validate() {
        // 验证是否出现同一个日期既是固定休息日，又是半天工作日
        if (!dateExclusionValidate()) {
            return false;
        }
        
        // 验证上午工作时间是否晚于开始时间
        if (!amTimeValidate()) {
            return false;
        }
        
        // 验证下午工作时间是否晚于开始时间
        if (!pmTimeValidate()) {
            return false;
        }
        
        // 验证上下午时间是否有冲突
        if (!amEndAPmBeginValidate()) {
            return false;
        }

        // Each step shows its own message on failure and stops the chain, so the user sees one
        // problem at a time.
        if (!validateGetholiday()) {
            return false;
        }

        // 验证有效期间
        return expiringDateValidate();
    }

    /**
     * 获取节假日时，验证共享中心国家/地区信息是否为空
     */
    private boolean validateGetholiday() {
        // A null ssccenter lets the check pass.
        DynamicObject ssccenter = (DynamicObject) this.getModel().getValue("ssccenter");
        // The cast assumes getholiday holds a Boolean; a country id of 0 is taken as no country
        // set.
        boolean getholiday = (boolean) this.getModel().getValue("getholiday");
        // 获取节假日且共享中心对应国家/地区为空时，不允许保存
        if (getholiday && ssccenter != null && ssccenter.getLong("country.id") == 0L) {
            // 共享中心对应“国家/地区”信息为空，无法一键获取节假日，请维护后重试。
            this.getView().showTipNotification(ResManager.loadKDString("共享中心对应“国家/地区”信息为空，无法一键获取节假日，请维护后重试。", "SscWorkCalendarEntityPlugin_16", "ssc-task-formplugin", new Object[0]));
            return false;
        }
        return true;
    }
    
    /**
     * 处理固定休息日和半天工作日的排他性
     */
    private boolean dateExclusionValidate() {
        boolean result = true;
        // All three arrays are indexed from Sunday, so index i refers to the same weekday in each.
        boolean[] isRestDay = getRestDays(this.getModel());
        boolean[] isHalfWorkDayAm = getHalfWorkDaysAm(this.getModel());
        boolean[] isHalfWorkDayPm = getHalfWorkDaysPm(this.getModel());
        if (isRestDay.length != isHalfWorkDayAm.length || isRestDay.length != isHalfWorkDayPm.length) {
            return result;
        }
        for (int i = 0; i < isRestDay.length; i++) {
            // Stops at the first weekday that breaks a rule; rest combined with either half day is
            // checked before both halves together.
            if (isRestDay[i] && isHalfWorkDayAm[i] || isRestDay[i] && isHalfWorkDayPm[i]) {
                result = false;
                this.getView().showTipNotification(ResManager.loadKDString("固定休息日和半天工作日不能勾选同一天。", "SscWorkCalendarEntityPlugin_3", "ssc-task-formplugin", new Object[0]));
                break;
            } else if (isHalfWorkDayAm[i] && isHalfWorkDayPm[i]) {
                result = false;
                this.getView().showTipNotification(ResManager.loadKDString("“半工作日”不能同时勾选上午和下午。", "SscWorkCalendarEntityPlugin_4", "ssc-task-formplugin", new Object[0]));
                break;
            }
        }
        return result;
    }
    
    /**
     * 验证工作日上午时间
     */
    private boolean amTimeValidate() {
        boolean result = false;
        // 获取实体对象
        DynamicObject obj = getDynamicObject();
        // nullToZero also writes 0 into a blank field; || stops at the first blank one, so only
        // that field is changed before returning false.
        if (nullToZero(obj, "hourofbegintimeam")
            || nullToZero(obj, "minofbegintimeam")
            || nullToZero(obj, "hourofendtimeam")
            || nullToZero(obj, "minofendtimeam")) {
            this.getView().showTipNotification(ResManager.loadKDString("工作日上午时间为空，请录入。", "SscWorkCalendarEntityPlugin_6", "ssc-task-formplugin", new Object[0]));
            return result;
        }
        // A false result from the util is reported as an end time not later than the begin time.
        result = SscWorkCalendarUtil.compareHourAndMinute(obj.getInt("hourofbegintimeam"),
            obj.getInt("minofbegintimeam"),
            obj.getInt("hourofendtimeam"),
            obj.getInt("minofendtimeam"));
        if (!result) {
            this.getView().showTipNotification(ResManager.loadKDString("工作日上午结束时间必须晚于开始时间。", "SscWorkCalendarEntityPlugin_5", "ssc-task-formplugin", new Object[0]));
        }
        return result;
    }
    
    /**
     * 验证工作日下午时间
     */
    private boolean pmTimeValidate() {
        boolean result = false;
        // 获取实体对象
        DynamicObject obj = getDynamicObject();
        // Same pattern as the morning check: the first blank field is zeroed and reported, and the
        // rest are not read.
        if (nullToZero(obj, "hourofbegintimepm")
            || nullToZero(obj, "minofbegintimepm")
            || nullToZero(obj, "hourofendtimepm")
            || nullToZero(obj, "minofendtimepm")) {
            this.getView().showTipNotification(ResManager.loadKDString("工作日下午时间必须录入。", "SscWorkCalendarEntityPlugin_8", "ssc-task-formplugin", new Object[0]));
            return result;
        }
        result = SscWorkCalendarUtil.compareHourAndMinute(obj.getInt("hourofbegintimepm"),
            obj.getInt("minofbegintimepm"),
            obj.getInt("hourofendtimepm"),
            obj.getInt("minofendtimepm"));
        if (!result) {
            this.getView().showTipNotification(ResManager.loadKDString("工作日下午结束时间必须晚于开始时间。", "SscWorkCalendarEntityPlugin_7", "ssc-task-formplugin", new Object[0]));
        }
        return result;
    }
    
    /**
     * 验证上下午时间是否有重叠
     */
    private boolean amEndAPmBeginValidate() {
        boolean flag = false;
        DynamicObject obj = getDynamicObject();
        // Reuses the same comparison with the morning end as the first time and the afternoon
        // begin as the second; for example 12:00 against 13:30. A false result is reported as
        // overlapping halves.
        boolean result = SscWorkCalendarUtil
            .compareHourAndMinute(obj.getInt("hourofendtimeam"),
                obj.getInt("minofendtimeam"),
                obj.getInt("hourofbegintimepm"),
                obj.getInt("minofbegintimepm"));
        if (result) {
            flag = true;
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("上下午工作时间不能有重叠。", "SscWorkCalendarEntityPlugin_9", "ssc-task-formplugin", new Object[0]));
        }
        return flag;
    }
    
    /**
     * Returns true and stores 0 when the field is null or an empty string; a present value, even
     * 0, returns false and is left as is.
     */
    private boolean nullToZero(DynamicObject obj, String propertyName) {
        Object property = obj.get(propertyName);
        if (property != null && property.toString().length() != 0) {
            return false;
        }
        obj.set(propertyName, 0);
        return true;
    }
    
    /**
     * 验证有效期
     */
    private boolean expiringDateValidate() {
        DynamicObject obj = getDynamicObject();
        // Days are not checked against month length here; Calendar is lenient by default, so an
        // overlong day rolls into the next month when set.
        if (obj.get("expiringyearfrom") == null
            || obj.get("expiringmonthfrom") == null
            || obj.get("expiringyearto") == null
            || obj.get("expiringmonthto") == null
            || obj.get("expiringdayfrom") == null
            || obj.get("expiringdayto") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("有效期间不能为空。", "SscWorkCalendarEntityPlugin_11", "ssc-task-formplugin", new Object[0]));
            return false;
        }
        // These calendars keep the current time of day, since set below only changes year, month
        // and day.
        Calendar curDate = Calendar.getInstance();
        Calendar fromDate = Calendar.getInstance();
        Calendar toDate = Calendar.getInstance();
        int yearFrom = obj.getInt("expiringyearfrom");
        int monthFrom = obj.getInt("expiringmonthfrom");
        int dayFrom = obj.getInt("expiringdayfrom");
        int yearTo = obj.getInt("expiringyearto");
        int monthTo = obj.getInt("expiringmonthto");
        int dayTo = obj.getInt("expiringdayto");
        // Calendar months are zero-based, hence minus one.
        fromDate.set(yearFrom, monthFrom - 1, dayFrom);
        toDate.set(yearTo, monthTo - 1, dayTo);

        boolean init = (boolean) getParamFrom().get("init");
        // Outside init mode neither end may be before today; init mode allows a past period.
        if (!init) {
            if (!SscWorkCalendarUtil.compareDate(fromDate, curDate)) {
                this.getView().showTipNotification(ResManager.loadKDString("有效期间开始日期要大于等于当前日期。", "SscWorkCalendarEntityPlugin_10", "ssc-task-formplugin", new Object[0]));
                return false;
            }

            if (!SscWorkCalendarUtil.compareDate(toDate, curDate)) {
                this.getView().showTipNotification(ResManager.loadKDString("“有效期间结束日期”应大于等于“当前日期”。", "SscWorkCalendarEntityPlugin_14", "ssc-task-formplugin", new Object[0]));
                return false;
            }
        }

        // This ordering check applies in every mode.
        if (!SscWorkCalendarUtil.compareDate(toDate, fromDate)) {
            this.getView().showTipNotification(ResManager.loadKDString("“有效期间结束日期”要大于等于“有效期间开始日期”。", "SscWorkCalendarEntityPlugin_15", "ssc-task-formplugin", new Object[0]));
            return false;
        }

        // 验证有效期间不超过一年
        Calendar maxToDate = (Calendar) fromDate.clone();
        // Worked example: a start of 2025-03-01 gives a latest end of 2026-02-28, so an end of
        // 2026-03-01 is rejected.
        maxToDate.add(Calendar.YEAR, 1);
        maxToDate.add(Calendar.DATE, -1);

        if(toDate.after(maxToDate)) {
            this.getView().showTipNotification(ResManager.loadKDString("有效期间范围不能超过一年。", "SscWorkCalendarEntityPlugin_19", "ssc-task-formplugin", new Object[0]));
            return false;
        }

        return true;
    }
    
    /**
     * 获取实体对象
     * @return DynamicObject
     */
    private DynamicObject getDynamicObject() {
        // Returns the model's own data entity, so writes such as those from nullToZero change the
        // form's data.
        IDataModel model = this.getModel();
        return model.getDataEntity();
    }
    
    /**
     * 批量创建记录（保存日期）
     */
    private boolean generateDateNew() {
        // Writes the calendar for the validated range. It builds one ssc_workcalendarsetting
        // header for each run of at most 7 days. Each day in a header gets one date entry holding
        // one work-time entry. Existing center-level entries in the range are then deleted and all
        // headers saved in one call, both in one transaction. Returns false when that save fails,
        // which makes the caller cancel the operation. fromDateCal is advanced in place as days are
        // written, so after the loop it no longer holds the start date.
        IDataModel model = this.getModel();
        // Outside init mode the start is already moved up to today, so past days are not
        // regenerated there.
        Calendar[] fromAndToDate = getFromAndToDate();
        Calendar fromDateCal = fromAndToDate[0];
        Calendar toDateCal = fromAndToDate[1];
        
        // 上下午的开始时间及结束时间
        int hourofbegintimeam = Integer.parseInt(String.valueOf(model.getValue("hourofbegintimeam")));
        int minofbegintimeam = Integer.parseInt(String.valueOf(model.getValue("minofbegintimeam")));
        int hourofendtimeam = Integer.parseInt(String.valueOf(model.getValue("hourofendtimeam")));
        int minofendtimeam = Integer.parseInt(String.valueOf(model.getValue("minofendtimeam")));
        int hourofbegintimepm = Integer.parseInt(String.valueOf(model.getValue("hourofbegintimepm")));
        int minofbegintimepm = Integer.parseInt(String.valueOf(model.getValue("minofbegintimepm")));
        int hourofendtime = Integer.parseInt(String.valueOf(model.getValue("hourofendtimepm")));
        int minofendtime = Integer.parseInt(String.valueOf(model.getValue("minofendtimepm")));
        
        // 上下午的开始时间及结束时间
        String beginWorkTimeAm = SscWorkCalendarUtil.changeTime(hourofbegintimeam, minofbegintimeam);
        String endWorkTimeAm = SscWorkCalendarUtil.changeTime(hourofendtimeam, minofendtimeam);
        String beginWorkTimePm = SscWorkCalendarUtil.changeTime(hourofbegintimepm, minofbegintimepm);
        String endWorkTimePm = SscWorkCalendarUtil.changeTime(hourofendtime, minofendtime);
        
        // Sunday = 0, Monday = 1 ...
        boolean[] isRestDay = getRestDays(model);
        boolean[] isHalfWorkDayAm = getHalfWorkDaysAm(model);
        boolean[] isHalfWorkDayPm = getHalfWorkDaysPm(model);
        
        // 获取相差天数
        int days = SscWorkCalendarUtil.daysBetween(fromDateCal, toDateCal);
        
        // The logging is wrapped so a failure while formatting its arguments cannot stop
        // generation.
        try {
            log.info("保存工作日历展示数据-批量设置(new)start: fromDate={}, toDate={}", fromDateCal.getTime(), toDateCal.getTime());
        } catch (Exception e) {
            log.error("保存工作日历展示数据-批量设置(new)，参数日志打印异常", e);
        }
        
        // 共享中心
        Object sscCenterId = getParamFrom().get("ssccenterid");
        
        // 调用 i18n 接口获取公共假期
        boolean isGetHoliday = (Boolean) model.getValue("getholiday");
        // When the flag is off, or the center has no bos_org record, both maps are empty and every
        // day falls back to the weekly pattern.
        HolidayResult holidayResult = fetchHolidays(isGetHoliday, sscCenterId, fromAndToDate, beginWorkTimeAm, endWorkTimeAm);
        Map<String, Holiday> holidayMap = holidayResult.holidayMap;
        Map<String, ExceptionalDate> exceptionalDateMap = holidayResult.exceptionalDateMap;
        
        // 批量保存参数
        final int BATCH_SIZE = 7; // 每条主表记录最多包含7天
        // Initial capacity is the number of seven-day headers rounded up; for 10 days that is 2.
        List<DynamicObject> batchList = new ArrayList<>((days / BATCH_SIZE) + 1);
        int batchDayCount = 0;
        DynamicObject workCalendar = null;
        DynamicObjectCollection dateEntrys = null;
        Calendar batchFromCal = null;
        
        // Day to day
        for (int i = 1; i <= days; i++) {

            // 每7天创建一个新的主表记录
            if (batchDayCount == 0) {
                // batchFromCal is cloned before fromDateCal moves on, so it keeps the first day of
                // this header.
                batchFromCal = (Calendar) fromDateCal.clone();
                workCalendar = BusinessDataServiceHelper.newDynamicObject("ssc_workcalendarsetting");
                workCalendar.set("status", "A");
                workCalendar.set("enable", "1");
                workCalendar.set("ssccenter", sscCenterId);
                workCalendar.set("creator", RequestContext.get().getCurrUserId());
                workCalendar.set("modifier", RequestContext.get().getCurrUserId());
                Date now = new Date();
                workCalendar.set("createtime", now);
                workCalendar.set("modifytime", now);
                // 保存时间
                workCalendar.set("hourofbegintimeam", String.valueOf(hourofbegintimeam));
                workCalendar.set("minofbegintimeam", String.valueOf(minofbegintimeam));
                workCalendar.set("hourofendtimeam", String.valueOf(hourofendtimeam));
                workCalendar.set("minofendtimeam", String.valueOf(minofendtimeam));
                workCalendar.set("hourofbegintimepm", String.valueOf(hourofbegintimepm));
                workCalendar.set("minofbegintimepm", String.valueOf(minofbegintimepm));
                workCalendar.set("hourofendtimepm", String.valueOf(hourofendtime));
                workCalendar.set("minofendtimepm", String.valueOf(minofendtime));

                // 获取节假日标志
                workCalendar.set("getholiday", isGetHoliday);

                // The header joins the list before it holds any entries; its period fields are
                // filled when the batch closes.
                dateEntrys = workCalendar.getDynamicObjectCollection("dateentry");
                batchList.add(workCalendar);
            }

            // 年-月-日
            String dateString = DateUtil.format(fromDateCal.getTime(), "yyy-MM-dd");
            Holiday holiday = holidayMap.get(dateString);
            ExceptionalDate exceptionalDate = exceptionalDateMap.get(dateString);
            String dateType;
            // Precedence is exceptional date, then public holiday, then the weekly pattern.
            // Example: a Saturday ticked as a rest day but listed as a WORKING exceptional date
            // becomes a work date.
            if (exceptionalDate != null) {
                dateType = resolveDateTypeByExceptionalDate(exceptionalDate);
            } else if (holiday != null) {
                // A half-day holiday is typed by the half that is worked;
                // fillHalfDayWorkTimeIfAbsent turns one without times into a morning-work day.
                if (!holiday.isHalfDay()) {
                    dateType = SscDateType.HOLIDAY.getValue();
                } else {
                    dateType = holiday.isAmWork() ? SscDateType.HALFWORKDATEAM.getValue() : SscDateType.HALFWORKDATEPM.getValue();
                }
            } else {
                // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; subtracting one gives 0 to
                // 6.
                int dayOfWeek = fromDateCal.get(Calendar.DAY_OF_WEEK) - 1;
                // Rest wins over the half-day flags, and morning over afternoon, in line with the
                // exclusions validate has already enforced.
                if (isRestDay[dayOfWeek]) {
                    dateType = SscDateType.RESTDATE.getValue();
                } else if (isHalfWorkDayAm[dayOfWeek]) {
                    dateType = SscDateType.HALFWORKDATEAM.getValue();
                } else if (isHalfWorkDayPm[dayOfWeek]) {
                    dateType = SscDateType.HALFWORKDATEPM.getValue();
                } else {
                    dateType = SscDateType.WORKDATE.getValue();
                }
            }

            // 构建日期实体
            DynamicObject dateEntry = dateEntrys.addNew();
            dateEntry.set("ssc", sscCenterId);
            // Entries are center-level, which is exactly the level removeDuplicateRecord deletes
            // on a later run.
            dateEntry.set("level", SscLevelType.SSCCENTER.getValue());
            Date currentDate = fromDateCal.getTime();
            dateEntry.set("date", currentDate);
            dateEntry.set("datetype", dateType);

            // 处理时间实体
            DynamicObjectCollection timeEntrys = dateEntry.getDynamicObjectCollection("timeentry");
            DynamicObject timeEntry = timeEntrys.addNew();
            timeEntry.set("timetype", SscTimeType.WORKTIME.getValue());
            // Only half-day holidays override a time; rest days, full holidays and exceptional
            // dates still store the form's standard times, with their nature carried by datetype.
            if (holiday != null && holiday.isHalfDay()) {
                if (holiday.isAmWork()) {
                    // 上午上班开始时间
                    timeEntry.set("begintimeam", holiday.getWorkTimeBegin());
                    // 上班结束时间
                    timeEntry.set("endtimeam", holiday.getWorkTimeEnd());
                    // 下午上班开始时间
                    timeEntry.set("begintimepm", beginWorkTimePm);
                    // 下午上班结束时间
                    timeEntry.set("endtimepm", endWorkTimePm);
                } else {
                    // 上午上班开始时间
                    timeEntry.set("begintimeam", beginWorkTimeAm);
                    // 上班结束时间
                    timeEntry.set("endtimeam", endWorkTimeAm);
                    // 下午上班开始时间
                    timeEntry.set("begintimepm", holiday.getWorkTimeBegin());
                    // 下午上班结束时间
                    timeEntry.set("endtimepm", holiday.getWorkTimeEnd());
                }
            } else {
                // 上午上班开始时间
                timeEntry.set("begintimeam", beginWorkTimeAm);
                // 上班结束时间
                timeEntry.set("endtimeam", endWorkTimeAm);
                // 下午上班开始时间
                timeEntry.set("begintimepm", beginWorkTimePm);
                // 下午上班结束时间
                timeEntry.set("endtimepm", endWorkTimePm);
            }

            // Advancing after the entry is written keeps dateString and currentDate on the day
            // being built.
            fromDateCal.add(Calendar.DATE, 1);

            // 到达批量大小或最后一天，设置这一批的有效期间
            if (++batchDayCount >= BATCH_SIZE || i == days) {
                Calendar batchToCal = (Calendar) fromDateCal.clone();
                batchToCal.add(Calendar.DATE, -1);

                workCalendar.set("expiringyearfrom", batchFromCal.get(Calendar.YEAR));
                workCalendar.set("expiringmonthfrom", batchFromCal.get(Calendar.MONTH) + 1);
                workCalendar.set("expiringdayfrom", batchFromCal.get(Calendar.DAY_OF_MONTH));
                workCalendar.set("expiringyearto", batchToCal.get(Calendar.YEAR));
                workCalendar.set("expiringmonthto", batchToCal.get(Calendar.MONTH) + 1);
                workCalendar.set("expiringdayto", batchToCal.get(Calendar.DAY_OF_MONTH));

                // Reset so the next iteration opens a new header.
                batchDayCount = 0;
            }
        }

        // 批量保存
        try (TXHandle tx = TX.required()) {
            try {
                // 同一天只保留一条记录。先行删除区域内的重复数据
                Calendar[] removeRange = getFromAndToDate();
                removeDuplicateRecord(removeRange[0], removeRange[1]);
                // With an empty list, only the deletion runs.
                if (!batchList.isEmpty()) {
                    log.info("保存工作日历展示数据-批量保存: batchCount={}, totalDays={}",
                            batchList.size(), days);
                    OperationResult opResult = OperationServiceHelper.executeOperate("save",
                            "ssc_workcalendarsetting",
                            batchList.toArray(new DynamicObject[0]), null);
                    // A failed result rolls back and returns false instead of throwing, so
                    // beforeDoOperation cancels the operation.
                    if (!opResult.isSuccess()) {
                        tx.markRollback();
                        String errMsg = opResult.getAllErrorOrValidateInfo().stream()
                                .map(IOperateInfo::getMessage)
                                .collect(Collectors.joining("; "));
                        log.error("保存工作日历展示数据-批量保存失败: {}", errMsg);
                        // 截断超长消息
                        String displayMsg = errMsg.length() > 255 ? errMsg.substring(0, 252) + "..." : errMsg;
                        this.getView().showErrorNotification(String.format(
                                ResManager.loadKDString("保存失败：%s", "SscWorkCalendarEntityPlugin_18",
                                        "ssc-task-formplugin", new Object[0]),
                                displayMsg));
                        return false;
                    }
                }
            } catch (Throwable e) {
                // Any exception or error also rolls back and is rethrown unchanged.
                tx.markRollback();
                throw e;
            }
        }
        return true;
    }

    /**
     * Maps the platform date type onto the calendar's types; HALF_WORKING uses isAmWork to pick
     * the half, and any other type is treated as a work date.
     */
    private String resolveDateTypeByExceptionalDate(ExceptionalDate exceptionalDate) {
        DateType dateType = exceptionalDate.getDateType();
        switch (dateType) {
            case WORKING:
                return SscDateType.WORKDATE.getValue();
            case REST_DAY:
                return SscDateType.RESTDATE.getValue();
            case HALF_WORKING:
                return exceptionalDate.isAmWork() ? SscDateType.HALFWORKDATEAM.getValue()
                        : SscDateType.HALFWORKDATEPM.getValue();
            default:
                return SscDateType.WORKDATE.getValue();
        }
    }
    
    /**
     * 获取工作日历的起始日、结束日的Calendar[]
     * @return Calendar[] data[0]=fromDate; data[1]=toDate;
     */
    private Calendar[] getFromAndToDate() {
        // New Calendar objects are built on each call, so callers such as generateDateNew may
        // advance them without affecting later calls.
        Calendar[] fromAndToDate = new Calendar[2];
        IDataModel model = this.getModel();
        DynamicObject obj = model.getDataEntity();
        int yearFrom = obj.getInt("expiringyearfrom");
        int monthFrom = obj.getInt("expiringmonthfrom");
        int dayFrom = obj.getInt("expiringdayfrom");
        int yearTo = obj.getInt("expiringyearto");
        int monthTo = obj.getInt("expiringmonthto");
        int dayTo = obj.getInt("expiringdayto");
        
        // Today at midnight, the floor for the start date outside init mode.
        Calendar curDate = Calendar.getInstance();
        // 去掉时分秒毫秒
        curDate.set(curDate.get(Calendar.YEAR), curDate.get(Calendar.MONTH), curDate.get(Calendar.DATE), 0, 0, 0);
        curDate.set(Calendar.MILLISECOND, 0);
        
        Calendar fromDate = Calendar.getInstance();
        // Example: outside init mode, a start of 2025-06-01 with today 2025-06-10 becomes
        // 2025-06-10; the end date is never moved.
        fromDate.set(yearFrom, monthFrom - 1, dayFrom, 0, 0, 0);

        // 初始化时，不改变日期
        boolean init = (boolean)getParamFrom().get("init");
        if (!init) {
            // 如果开始日期小于当前日期，则开始时间为当前日期
            if (curDate.after(fromDate)) {
                fromDate.setTime(curDate.getTime());
            }
        }
        
        // Milliseconds are cleared separately because set with hour, minute and second leaves them
        // as they were.
        fromDate.set(Calendar.MILLISECOND, 0);
        fromAndToDate[0] = fromDate;
        
        Calendar toDate = Calendar.getInstance();
        toDate.set(yearTo, monthTo - 1, dayTo, 0, 0, 0);
        toDate.set(Calendar.MILLISECOND, 0);
        fromAndToDate[1] = toDate;
        
        return fromAndToDate;
    }
    
    /**
     * 生成前检索区域内是否有重复数据，有的话先行删除
     * @return 删除的记录条数
     */
    private int removeDuplicateRecord(Calendar fromDate, Calendar toDate) {
        // A new formatter per call; format followed by parse drops the time of day from both
        // bounds.
        SimpleDateFormat SDF = new SimpleDateFormat("yyy-MM-dd");
        int count = 0;
        Date datestart = null;
        Date dateend = null;
        try {
            // 去掉时分秒毫秒进行比较
            datestart = SDF.parse(SDF.format(fromDate.getTime()));
            dateend = SDF.parse(SDF.format(toDate.getTime()));
        } catch (ParseException e) {
            log.info(e.getMessage());
            // On a parse failure nothing is deleted and 0 is returned.
            return 0;
        }

        // Only center-level entries are matched: no user group, no user, level SSCCENTER, dates
        // inside the inclusive range; group and user entries on the same dates are kept.
        Object ssccenterid = getParamFrom().get("ssccenterid");
        // 删除共享中心内的日期记录
        QFilter[] filters = new QFilter[] {new QFilter("ssccenter", "=", Long.parseLong(ssccenterid + "")),
            new QFilter("dateentry.usergroup", "=", 0L),
            new QFilter("dateentry.user", "=", 0L),
            new QFilter("dateentry.date", ">=", datestart),
            new QFilter("dateentry.date", "<=", dateend),
            new QFilter("dateentry.level", "=", SscLevelType.SSCCENTER.getValue())};
        // Entry ids are queried, not header ids, so only the date entries are removed and their
        // headers remain.
        List<Object> ids =
            QueryServiceHelper.query("ssc_workcalendarsetting", "dateentry.id", filters).stream()
                .map(id -> id.get("dateentry.id")).collect(Collectors.toList());
        if (ids.size() > 0) {
            count = ids.size();
            DynamicObjectType dateEntryType = BusinessDataServiceHelper
                .newDynamicObject("ssc_workcalendarsetting")
                .getDynamicObjectCollection("dateentry").getDynamicObjectType();
            // Deletes by the date entry type taken from a new header, so the ids are treated as
            // dateentry rows.
            DeleteServiceHelper.delete(dateEntryType, ids.toArray());
        }
        // generateDateNew does not use the returned count.
        return count;
    }
    
    /**
     * 获取周日～周六是否是休息日
     * 
     * @param model IDataModel
     * @return boolean[]，0->Sunday
     */
    private boolean[] getRestDays(IDataModel model) {
        DynamicObject obj = model.getDataEntity();
        // Order is Sunday through Saturday; generateDateNew and dateExclusionValidate index by
        // this order.
        boolean[] isRestDay = {obj.getBoolean("issunrest"),
            obj.getBoolean("ismonrest"), obj.getBoolean("istuerest"),
            obj.getBoolean("iswedrest"), obj.getBoolean("isthurest"),
            obj.getBoolean("isfrirest"), obj.getBoolean("issatrest")};
        return isRestDay;
    }
    
    /**
     * 获取周日～周六的半天工作日(上午)
     * 
     * @param model IDataModel
     * @return boolean[]，0->Sunday
     */
    private boolean[] getHalfWorkDaysAm(IDataModel model) {
        DynamicObject obj = model.getDataEntity();
        // Same Sunday-first order as getRestDays.
        boolean[] isHalfWorkDay = {obj.getBoolean("ishalfsunrestam"),
            obj.getBoolean("ishalfmonrestam"),
            obj.getBoolean("ishalftuerestam"),
            obj.getBoolean("ishalfwedrestam"),
            obj.getBoolean("ishalfthurestam"),
            obj.getBoolean("ishalffrirestam"),
            obj.getBoolean("ishalfsatrestam")};
        return isHalfWorkDay;
    }
    
    /**
     * 获取周日～周六的半天工作日(下午)
     * 
     * @param model IDataModel
     * @return boolean[]，0->Sunday
     */
    private boolean[] getHalfWorkDaysPm(IDataModel model) {
        DynamicObject obj = model.getDataEntity();
        // Same Sunday-first order as getRestDays.
        boolean[] isHalfWorkDay = {obj.getBoolean("ishalfsunrestpm"),
            obj.getBoolean("ishalfmonrestpm"),
            obj.getBoolean("ishalftuerestpm"),
            obj.getBoolean("ishalfwedrestpm"),
            obj.getBoolean("ishalfthurestpm"),
            obj.getBoolean("ishalffrirestpm"),
            obj.getBoolean("ishalfsatrestpm")};
        return isHalfWorkDay;
    }
    
    /**
     * 获取传参
     * @return Map<String, Object>
     */
    private Map<String, Object> getParamFrom() {
        // The custom parameters carry ssccenterid and init for every step of this form.
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        return showParameter.getCustomParams();
    }
    
    /**
     * getFromAndToDate is called afresh, so outside init mode the range again starts today,
     * matching what generateDateNew wrote.
     */
    private void synchroData(String ssc) {
        // 查询共享中心下的所有组
        List<String> groups = SscWorkCalendarLoadService.getGroup(ssc);
        // 日期处理
        Calendar[] fromAndToDate = getFromAndToDate();
        
        // The publisher is closed in finally even when publishing fails.
        MessagePublisher pub =
            MQFactory.get().createSimplePublisher("ssc", "kd.ssc.task.ssc_workcalendar_queue");
        try {
            // 按年、按组发送消息
            for (Date[] eachYear : getEachYear(fromAndToDate)) {
                groups.forEach(group -> pub.publish(new WorkCalendarTaskMessage(ssc, group,
                    SscWorkCalendarLoadService.getUserIdList(group), eachYear[0], eachYear[1], "ssc")));
            }
            
        } catch (Exception e) {
            // A publishing failure is logged and rethrown as a system KDException.
            log.error("kd.ssc.task.ssc_workcalendar_queue", e);
            throw new KDException(BosErrorCode.systemError, new Object[] {e});
        } finally {
            pub.close();
        }
    }
    
    /**
     * 按年拆分时间区间
     */
    private List<Date[]> getEachYear(Calendar[] fromAndToDate) {
        // Splits the range into one slice per calendar year.
        int startYear = fromAndToDate[0].get(Calendar.YEAR);
        int endYear = fromAndToDate[1].get(Calendar.YEAR);
        List<Date[]> eachYears = new ArrayList<>(10);
        for (int year = startYear; year <= endYear; year++) {
            Date[] dates = new Date[2];
            Calendar calendar = Calendar.getInstance();
            // 取开始时间
            if (year == startYear) {
                // The first slice starts at the range start; setting YEAR to the same year changes
                // nothing.
                calendar.setTime(fromAndToDate[0].getTime());
            } else {
                // Later slices start on January 1 at midnight, since clear leaves the epoch
                // defaults and only the year is set.
                calendar.clear();
            }
            calendar.set(Calendar.YEAR, year);
            dates[0] = calendar.getTime();
            // 取结束时间
            calendar = Calendar.getInstance();
            if (year == endYear) {
                calendar.setTime(fromAndToDate[1].getTime());
            } else {
                calendar.clear();
                calendar.set(Calendar.YEAR, year);
                // roll moves DAY_OF_YEAR back one without changing the year, so January 1 wraps to
                // December 31 of the same year.
                calendar.roll(Calendar.DAY_OF_YEAR, -1);
            }
            dates[1] = calendar.getTime();
            // Example: 2025-11-01 to 2026-02-28 gives 2025-11-01 to 2025-12-31 and 2026-01-01 to
            // 2026-02-28.
            eachYears.add(dates);
        }
        return eachYears;
    }
    
    /**
     * 根据共享中心国家/地区获取公共假期，并拼装例外日期和节假日Map。
     */
    private HolidayResult fetchHolidays(boolean isGetHoliday, Object sscCenterId, Calendar[] fromAndToDate, String beginWorkTimeAm, String endWorkTimeAm) {
        // Starts with empty maps, so every early return leaves the weekly pattern in charge.
        HolidayResult result = new HolidayResult();
        if (!isGetHoliday) {
            return result;
        }
        
        // The cast requires ssccenterid to be a String here; the country comes from the center's
        // bos_org record.
        DynamicObject countryInfo = QueryServiceHelper.queryOne("bos_org", "country.id as countryid",
                new QFilter[]{new QFilter("id", "=", Long.valueOf((String) sscCenterId))});
        if (countryInfo == null) {
            return result;
        }
        Long countryId = countryInfo.getLong("countryid");

        // Exceptional dates take the morning end time as an argument; in generateDateNew they
        // override holidays.
        result.exceptionalDateMap.putAll(WorkingPlanHelper.queryWorkingPlanExceptionalDate(
                countryId, fromAndToDate[0].getTime(), fromAndToDate[1].getTime(), endWorkTimeAm));
        result.holidayMap = parsePublicHolidays(countryId, fromAndToDate, beginWorkTimeAm, endWorkTimeAm);
        return result;
    }

    private Map<String, Holiday> parsePublicHolidays(Long countryId, Calendar[] fromAndToDate,
            String beginWorkTimeAm, String endWorkTimeAm) {
        // The response is a map with an isSuccess flag and a data map keyed by country id as a
        // string; a null response or false flag gives an empty map.
        Map<String, Object> sscPublicHoliday = I18nServiceHelper.getPublicHoliday(
                Collections.singleton(countryId), fromAndToDate[0].getTime(), fromAndToDate[1].getTime());
        if (sscPublicHoliday == null || !(Boolean) sscPublicHoliday.get("isSuccess")) {
            return Collections.emptyMap();
        }

        Map<String, Object> holidayDetailMap = (Map<String, Object>) ((Map<String, Object>)
                sscPublicHoliday.get("data")).get(String.valueOf(countryId));
        if (holidayDetailMap == null || holidayDetailMap.isEmpty()) {
            return Collections.emptyMap();
        }

        List<Holiday> holidays = new ArrayList<>(holidayDetailMap.size());
        for (Map.Entry<String, Object> entry : holidayDetailMap.entrySet()) {
            // Each detail entry becomes one Holiday built from its key and value.
            Holiday holiday = new Holiday(entry.getKey(), (Map<String, Object>) entry.getValue(), endWorkTimeAm);
            fillHalfDayWorkTimeIfAbsent(holiday, beginWorkTimeAm, endWorkTimeAm);
            holidays.add(holiday);
        }
        // Keyed by Holiday::getDate; two holidays with the same date would make toMap throw
        // IllegalStateException.
        return holidays.stream().collect(Collectors.toMap(Holiday::getDate, p -> p));
    }
    
    private void fillHalfDayWorkTimeIfAbsent(Holiday holiday, String beginWorkTimeAm, String endWorkTimeAm) {
        // A half-day holiday with a blank begin time gets the form's morning window and is marked
        // as morning work only.
        if (holiday.isHalfDay() && StringUtils.isBlank(holiday.getWorkTimeBegin())) {
            holiday.setWorkTimeBegin(beginWorkTimeAm);
            holiday.setWorkTimeEnd(endWorkTimeAm);
            holiday.setAmWork(true);
            holiday.setPmWork(false);
        }
    }

    /**
     * Default maps mean a disabled or failed lookup needs no null checks; holidayMap is replaced,
     * while exceptionalDateMap is filled in place.
     */
    private static class HolidayResult {
        Map<String, Holiday> holidayMap = Collections.emptyMap();
        Map<String, ExceptionalDate> exceptionalDateMap = new HashMap<>();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Clearing the changed flag keeps the form from being seen as modified as it closes,
        // including after a successful save.
        this.getModel().setDataChanged(false);
    }

}
