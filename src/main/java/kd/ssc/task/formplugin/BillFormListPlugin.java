/*
 * Shows a selection dialog that lists the form designs in the metadata database whose model type
 * is BillFormModel, in the current request's locale, leaving out task_taskadministrate and
 * ordering them by number. The rows are loaded once, in afterCreateNewData, into the formlist grid
 * columns fid, fnumber and fname. Pressing OK or double-clicking a row sends the focused row's id,
 * name and number back to the parent view as a map and closes the dialog. Cancel closes it without
 * returning anything.
 */
package kd.ssc.task.formplugin;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BillFormListPlugin extends AbstractFormPlugin implements ClickListener, RowClickEventListener {

	@Override
	public void initialize() {
		Button btn = getView().getControl("btncancel");
		btn.addClickListener(this);
		btn = getView().getControl("btnok");
		btn.addClickListener(this);
		AbstractGrid grid = getView().getControl("formlist");
		grid.addRowClickListener(this);
	}
	
	@Override
	public void entryRowDoubleClick(RowClickEvent evt) {
		
		// The parent receives the same map as OK gives; getCurrentSelector returns null when no
		// row has focus.
		getView().returnDataToParent(getCurrentSelector());
        getView().close();
	}

	@Override
	public void click(EventObject evt) {
		Control c = (Control) evt.getSource();
        if ("btnok".equalsIgnoreCase(c.getKey())) {
        	getView().returnDataToParent(getCurrentSelector());
            getView().close();
        } else if("btncancel".equalsIgnoreCase(c.getKey())){
            getView().close();
        }
	}
	
    @Override
    public void afterCreateNewData(EventObject eo) {
    	// The array order has to match the order of the three ? placeholders in the SQL: model
    	// type, then locale id, then the excluded form number.
    	SqlParameter[] params = new SqlParameter[3];
    	params[0] = new SqlParameter(":FMODELTYPE",Types.NVARCHAR, "BillFormModel"); 
    	params[1] = new SqlParameter(":FLOCALEID",Types.VARCHAR,getLocalLang()); 
    	params[2] = new SqlParameter(":FNUMBER",Types.VARCHAR,"task_taskadministrate"); 

    	String sql = "select a.FID, a.FNumber,a.FNAME from T_META_FORMDESIGN_L a "
    			+ "inner join T_META_FORMDESIGN b on a.FID = b.FID where b.FMODELTYPE= ? AND FLOCALEID = ? AND b.FNUMBER <> ? order by fnumber";
    	List<Map<String, Object>> formList;
    	try {
	    	formList = DB.query(
	    			DBRoute.meta,sql,params, new ResultSetHandler<List<Map<String, Object>>>() {
	    				@Override
	    				public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
	    					// Each result row becomes a map with the keys id, number and name,
	    					// read by column position 1 to 3 in the same order as the select list.
	    					List<Map<String,Object>> list = new ArrayList<>(10);
	    					while (rs.next())
	    					{
	    						Map<String,Object> map = new HashMap<>();
	    						map.put("id",rs.getString(1));
	    						map.put("number", rs.getString(2));
	    						map.put("name", rs.getString(3));
	    						
	    						list.add(map);
	    					}
	    					return list;
	    				}
	    			});    	
    	} catch(Exception e){
    		// Any failure from the query or the handler is rethrown as a KDException with the SQL
    		// error code, and its message carries both the cause and the SQL text.
    		String msg = String.format("error:%s;  sql:%s", e.getMessage(),sql);
    		throw new KDException(e, BosErrorCode.sQL, msg);
    	}
    	// An empty result leaves the grid with no rows. Otherwise every row is created in one
    	// batch and then filled by index, so the grid keeps the fnumber ordering of the query.
    	if (formList.size() >0 ) {
        	IDataModel model = this.getModel();
        	model.batchCreateNewEntryRow("formlist", formList.size());
        	int i = 0;
        	for(Map<String, Object> form:formList){
        		model.setValue("fid", form.get("id"), i);
        		model.setValue("fnumber", form.get("number"), i);
        		model.setValue("fname", form.get("name"), i);
        		i++;
        	}
    	}
    } 	
	
	private Map<String,Object> getCurrentSelector() {
		Map<String,Object> ret = new HashMap<String,Object>();
    	AbstractGrid grid = getView().getControl("formlist");
    	int row = grid.getEntryState().getFocusRow();
    	if (row>=0) {
    		ret.put("id",(String)getModel().getValue("fid", row));
    		ret.put("name",(String)getModel().getValue("fname", row));
    		ret.put("number",(String)getModel().getValue("fnumber", row));
    		return ret;
    	} else {
    		return null;
    	}
	}   
	
	private String getLocalLang(){
		// A locale with language "zh" and country "CN" gives "zh_CN", which is the form used for
		// the FLOCALEID filter; a locale without a country gives a trailing underscore, as in
		// "en_".
		Locale locale = RequestContext.get().getLang().getLocale();
		return locale.getLanguage()+ "_"+locale.getCountry();
	}

}
