/*
 * Lets the user pick a property from a tree built out of an entity's metadata and returns that
 * choice to the parent view. The entity key, its display name and a field-configuration code come
 * in as custom show parameters. After data binding, the root node holds the main entity's
 * properties and a child node for each of its other entities. Complex properties are recorded in
 * three page-cache maps, keyed by node id: the entity number they refer to, the node serialized to
 * JSON, and the type, mark and dotted display name. queryTreeNodeChildren reads these maps to load
 * deeper levels on expand, treeNodeClick stores the chosen node id, and the OK click turns that id
 * into the returned alias, type, mark and key.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 表单属性树
 */
public class BillPropertyTreePlugin extends AbstractFormPlugin
		implements TreeNodeQueryListener, TreeNodeClickListener, ClickListener {

	private final static Log log = LogFactory.getLog(BillPropertyTreePlugin.class);

	public void registerListener(EventObject e) {
		// The tree listeners and the button listeners are attached here; without them
		// queryTreeNodeChildren, treeNodeClick and click never run.
		super.registerListener(e);
		TreeView tree = this.getView().getControl("propTree");
		tree.addTreeNodeQueryListener(this);
		tree.addTreeNodeClickListener(this);
		Button ok = this.getControl("ok");
		ok.addClickListener(this);
		Button cancel = this.getControl("cancel");
		cancel.addClickListener(this);
	}

	// 初始化界面属性树
	@SuppressWarnings("unchecked")
	private void initPropTree() {
		TreeView tree = this.getView().getControl("propTree");
		FormShowParameter paramter = this.getView().getFormShowParameter();
		TreeNode root = createEntityPropertyTree(paramter.getCustomParam("entityKey"),
				paramter.getCustomParam("entityName"), null, (String)paramter.getCustomParam("fieldconfiguration"));
		//根节点没有显示非树形单据，手动把根节点子属性加进去
		TreeNode rootchild = null;
		// Every entity of the main type except the one whose key equals entityKey becomes a child
		// of the root, with its own property nodes. The same field configuration is passed down,
		// so the "80" filter applies to entries as well.
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(paramter.getCustomParam("entityKey").toString()); 
		Map<String, EntityType> mapEntry = entityType.getAllEntities();
		for (Map.Entry<String, EntityType> entry : mapEntry.entrySet()) {
			rootchild = new TreeNode();
			EntityType entityTypeEntry = entry.getValue();
			String key = entry.getKey();
			if ( paramter.getCustomParam("entityKey").toString().equals(key))
				continue;
			rootchild = createEntityPropertyTree(key,
					entityTypeEntry.getDisplayName().toString(), entityTypeEntry, (String)paramter.getCustomParam("fieldconfiguration"));
			root.addChild(rootchild);
		}
		
		// The finished root is opened and added to the view in a single call.
		root.setIsOpened(true);
		tree.addNode(root);
	}

	public void queryTreeNodeChildren(TreeNodeEvent evt) {
		
		// Runs when a node is expanded. Only nodes recorded in treeNodeCache, which are complex
		// properties, get children; any other node id finds no entity number and nothing happens.
		String nodeid = (String) evt.getNodeId();
		TreeView treeview = (TreeView) this.getControl("propTree");

		// 加载缓存字段
		String treeNodecahceString = this.getPageCache().get("treeNodeCache");
		if (treeNodecahceString != null) {
			Map<String, String> treeNodeCache = SerializationUtils.fromJsonString(treeNodecahceString, Map.class);
			
			String entityNumber = treeNodeCache.get(nodeid);
			
			// 处理节点的子节点
			if (entityNumber != null) {
				MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
				DataEntityPropertyCollection proColl = entityType.getProperties();

				// The field configuration is null here, so the "80" filter does not apply to
				// levels loaded on expand. Passing true makes generatePropChildren write the
				// updated caches back to the page cache.
				List<TreeNode> children = generatePropChildren(entityNumber, nodeid, proColl, true, null);


				String complexPropCacheString = this.getPageCache().get("complexPropCache");
				if (complexPropCacheString != null) {

					Map<String, String> complexPropCache = SerializationUtils.fromJsonString(complexPropCacheString, Map.class);
					// The cached JSON holds the node as it was before its children were attached,
					// so the freshly built children are set on it before the view node is updated.
					TreeNode node = SerializationUtils.fromJsonString(complexPropCache.get(nodeid),TreeNode.class);
					node.setChildren(children);
					treeview.updateNode(node);
				}

			}
		}
	}

	public void afterBindData(EventObject e) {
		// The tree is built again each time this event fires.
		this.initPropTree();
	}
	
	// 根据实体元数据创建一个属性树根节点
	private TreeNode createEntityPropertyTree(String entityNumber, String entityName,
			EntityType entityTypeEntry, String fieldconfiguration) {
		DataEntityPropertyCollection proColl;
		MainEntityType entityType;
		TreeNode root = new TreeNode();
		try {
			// A null entityTypeEntry marks the main entity, whose node id is "root" and whose
			// properties come from the metadata cache; otherwise the node stands for an entry and
			// uses the properties of that entry type.
			if (entityTypeEntry == null) {

				root.setId("root");
				root.setText(entityName);
				entityType = EntityMetadataCache.getDataEntityType(entityNumber);
				proColl = entityType.getProperties();
				log.info("------entityTypeEntry == null, entityNumber = {}, proColl.toString = {}",entityNumber,proColl);
			} else {
				// A sub-entry whose parent itself has a parent gets the parent's name as a prefix,
				// so parent "entryentity" and sub-entry "subentryentity" produce the id
				// "entryentity.subentryentity".
				if (entityTypeEntry instanceof SubEntryType && entityTypeEntry.getParent() != null
						&& entityTypeEntry.getParent().getParent() != null) {
					entityNumber = entityTypeEntry.getParent().getName() + "." + entityNumber;
				}
				root.setId(entityNumber);
				root.setText(entityName);
				proColl = entityTypeEntry.getProperties();
				
			}	
			
			log.info("entityTypeEntry is null ? : {}, entityNumber = {}, proColl.size() = {}",entityTypeEntry == null,entityNumber, proColl.size());
			
			List<TreeNode> children = generatePropChildren(entityNumber, root.getId(), proColl, true, fieldconfiguration);
			
			log.info("children.size() = {}",children.size());
			root.setChildren(children);
		} catch (KDException e) {
			root.setId("root");
			if (e.getErrorCode().equals(BosErrorCode.entityMetaDataNotExist)) {
				root.setText(e.getLocalizedMessage());
			}
			log.error("occurred KDException. entityNumber = " + entityNumber, e);
		}
		return root;
	}

	/**
	 * Working copies of the three page-cache maps for this plugin instance. Each one is loaded
	 * from the page cache, or created empty, on the first generatePropChildren call that finds it
	 * null, and is written back only by top-level calls.
	 */
	private Map<String, String> complexPropCache = null;
	private Map<String, String> treeNodeCache = null;
	private Map<String, Map<String, String>> propNameCache = null;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private List<TreeNode> generatePropChildren(String entityNumber, String parentID,
			DataEntityPropertyCollection proColl, boolean generateChildren, String fieldconfiguration) {
		
		// 从页面缓存恢复，缓存不存在时新建
		String treeNodecahceString = this.getPageCache().get("treeNodeCache");
		if (this.treeNodeCache == null) {
			if (treeNodecahceString != null) {
				this.treeNodeCache = SerializationUtils.fromJsonString(treeNodecahceString, Map.class);
			} else {
				this.treeNodeCache = new HashMap();
			}
		}
		String complexPropCacheString = this.getPageCache().get("complexPropCache");
		if (this.complexPropCache == null) {
			if (complexPropCacheString != null) {
				this.complexPropCache = SerializationUtils.fromJsonString(complexPropCacheString, Map.class);
			} else {
				this.complexPropCache = new HashMap();
			}
		}
		String propNameCacheString = this.getPageCache().get("propNameCache");
		if (this.propNameCache == null) {
			if (propNameCacheString != null) {
				this.propNameCache = SerializationUtils.fromJsonString(propNameCacheString, Map.class);
			} else {
				this.propNameCache = new HashMap();
			}
		}
		
		// The map is used only to find the base property of a FlexProp by name; if two properties
		// shared a name, Collectors.toMap would throw IllegalStateException.
		Map<String, IDataEntityProperty> proColl2Map = (Map) proColl.stream().collect(
				Collectors.toMap(prop -> prop.getName(), prop -> prop));

		List<TreeNode> nodeList = new ArrayList();
		for (Iterator iterator = proColl.iterator(); iterator.hasNext();) {
			IDataEntityProperty prop = (IDataEntityProperty) iterator.next();
			// Multilingual, primary-key and entry properties never get nodes; entries appear as
			// separate root children instead.
			if (prop instanceof DynamicLocaleProperty 
					|| prop instanceof PKFieldProp
					|| prop instanceof EntryProp
					) {
				
				log.info("prop name = {}, prop instanceof DynamicLocaleProperty ? = {} , prop instanceof PKFieldProp ? = {}, prop instanceof EntryProp ? = {}",prop.getName(), prop instanceof DynamicLocaleProperty, prop instanceof PKFieldProp, prop instanceof EntryProp);
				continue;
			} 
			
			//字段配置为任务比例（80）时只能选择基础资料
			if("80".equals(fieldconfiguration) && (!(prop instanceof BasedataProp))){
				log.info("prop name = {}, is equals FieldConfigConstant.TASK_RATIO = {}, prop instanceof BasedataProp ? = {}",prop.getName(), "80".equals(fieldconfiguration), prop instanceof BasedataProp);
				continue;
			}
			
			TreeNode node = new TreeNode();
			node.setParentid(parentID);
			// Node ids are dotted paths: property "amount" directly under the root gets id
			// "amount", while under parent "customer" it gets "customer.amount".
			if ("root".equals(parentID)) {
				node.setId(prop.getName());
			} else {
				node.setId(parentID + "." + prop.getName());
			}

			node.setText(prop.getName());
			log.info("new TreeNode instance. nodeId = {}, nodeTest = {}",node.getId(), node.getText());
			if (prop instanceof DynamicProperty) {
				DynamicProperty dp = (DynamicProperty) prop;
				if (dp.getDisplayName() != null) {
					node.setText(dp.getDisplayName().toString());
				}
			}
			Map<String, String> propMap = new HashMap();
			
			propMap.put("type", prop.getPropertyType().getName());
			propMap.put("mark", node.getId());
			// The returned alias is built by chaining display names: if the parent's name is
			// "Customer" and this node's text is "Name", the stored name is "Customer.Name".
			if (this.propNameCache.get(parentID)!=null){
				Map<String, String> propMapParent = ((Map) this.propNameCache.get(parentID));
				propMap.put("name", propMapParent.get("name") + "." + node.getText());
			}else{
				propMap.put("name", node.getText());
			}
			

			this.propNameCache.put(node.getId(), propMap);
			if ((prop instanceof DynamicComplexProperty) && !"80".equals(fieldconfiguration)) {
				DynamicComplexProperty dcp = (DynamicComplexProperty) prop;
				IDataEntityType det;
				det = dcp.getComplexType();
				
				// A complex property with no complex type is skipped entirely and never added to
				// nodeList.
				if (det == null) // 解决基础资料类型为空的问题
					continue;
				String entityTypeName = det.getName();
				// A FlexProp takes its entity from the complex type of the property named by its
				// base property key; if no such sibling exists, the node is dropped.
				if (dcp instanceof FlexProp) {
					String basePropertyKey = ((FlexProp) dcp).getBasePropertyKey();
					IDataEntityProperty refBaseProp = proColl2Map.get(basePropertyKey);
					if (refBaseProp == null) {
						log.warn("refBaseProp is null. basePropertyKey = {}", basePropertyKey);
						continue;
					}
					entityTypeName = ((DynamicComplexProperty) refBaseProp).getComplexType().getName();
				}

				this.treeNodeCache.put(node.getId(), entityTypeName);
				// The node is serialized before any children are attached, and
				// queryTreeNodeChildren later restores it from this cached JSON.
				this.complexPropCache.put(node.getId(), SerializationUtils.toJsonString(node));

				// The recursion goes only one level deep. Children are built with generateChildren
				// false, so their own complex properties are cached for later expansion but get no
				// children now; an unknown referenced entity just leaves this node out.
				if (generateChildren) {
					MainEntityType entityType = null;
					try {
						entityType = EntityMetadataCache.getDataEntityType(entityTypeName);
					} catch (KDException e) {
						log.error("generatePropChildren() occurred KDException. entityTypeName = " + entityTypeName + ", propName = " + prop.getName(), e);
						continue;
					}
					DataEntityPropertyCollection proColl1 = entityType.getProperties();
					List<TreeNode> children = generatePropChildren(entityTypeName, node.getId(), proColl1, false,
							null);
					node.setChildren(children);
				}

			}
			
			nodeList.add(node);
		}
		// Only the outermost call writes the three maps back to the page cache, after the nested
		// calls have added their entries.
		if (generateChildren) {
			this.getPageCache().put("complexPropCache", SerializationUtils.toJsonString(this.complexPropCache));
			this.getPageCache().put("treeNodeCache", SerializationUtils.toJsonString(this.treeNodeCache));
			this.getPageCache().put("propNameCache", SerializationUtils.toJsonString(this.propNameCache));
		}
		return nodeList;
	}

	public void treeNodeClick(TreeNodeEvent evt) {


			String propNameCacheString = this.getPageCache().get("propNameCache");
			if (propNameCacheString != null) {
				Map<String, Map<String, String>> propNameCache = SerializationUtils.fromJsonString(propNameCacheString,
						Map.class);
			
			// The clicked node id is what click later reads as NodeID. It is stored only when
			// propNameCache already exists in the page cache.
			this.getPageCache().put("NodeID", (String) evt.getNodeId());
			Map<String, String> propMap = (Map) propNameCache.get(evt.getNodeId());
			if (propMap == null) {
				return;
			}
			if ("kd.bos.dataentity.entity.DynamicObject".equalsIgnoreCase(propMap.get("type")))
				return;
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		
		Map<String, String> retMap = new HashMap();
		String key = ((Control) evt.getSource()).getKey();
		String ID = this.getPageCache().get("NodeID");
		if ("ok".equals(key)) {
			String propNameCacheString = this.getPageCache().get("propNameCache");
			if (propNameCacheString != null) {
				Map<String, Map<String, String>> propNameCache = SerializationUtils.fromJsonString(propNameCacheString,
						Map.class);

			// If the stored node id has no entry in propNameCache, for example when no node was
			// clicked, the method returns and the dialog stays open.
			Map<String, String> propMap = (Map) propNameCache.get(this.getPageCache().get("NodeID"));
			if (propMap == null) {
				return;
			}
			FormShowParameter parameter = this.getView().getFormShowParameter();
			// A node of type DynamicObject, which is a reference to another entity, is accepted
			// only when the includeEntity custom parameter is present; otherwise OK does nothing.
			if (parameter.getCustomParam("includeEntity") == null && "kd.bos.dataentity.entity.DynamicObject".equalsIgnoreCase(propMap.get("type"))) {
				return;
			}
			
				// The alias is the dotted display-name path and mark is the dotted node id, so for
				// "customer.name" the key and mark values match.
				retMap.put("alias", propMap.get("name"));
				retMap.put("type", propMap.get("type"));
				retMap.put("mark", propMap.get("mark"));
			}

			retMap.put("key", this.getPageCache().get("NodeID"));
			this.getView().returnDataToParent(retMap);
			this.getView().close();
		} else {
			// Any other registered button, which here is cancel, closes the dialog without
			// returning data.
			this.getView().close();
		}
	}

}
