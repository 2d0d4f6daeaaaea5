/*
 * Turns a list of form numbers into rows of the "inrevfetchentry" entry grid on the given form
 * view. dealOuterBill loads the matching bos_formmeta records and works out each form's
 * application and that application's cloud. It stages bill, application and cloud rows in one
 * DynamicInfoCollection, linking them through parentNum keys of the form "number-type". It then
 * drops rows already registered and clouds that no application points at. batchCreateNode turns
 * only the bill-type rows into entry rows through createNode and relinks child parent keys to the
 * created row ids. The whole entry is then pushed to the client cache and view.
 */
package kd.pmgt.pmbs.business.service;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.pmgt.pmbs.common.enums.budgetreg.EventBillTreeTypeEnum;
import kd.pmgt.pmbs.common.tree.DynamicInfoCollection;
import kd.pmgt.pmbs.common.tree.DynamicInfoCollection.InfoObject;
import kd.pmgt.pmbs.common.utils.QueryDataServiceUtils;

public class InRecognitionService {

	/**
	 * billType_bill and BILL_TYPE_BILL hold the same enum number; the first selects which staged
	 * rows batchCreateNode creates, the second tags bill rows when they are staged.
	 */
	private String billType_bill = EventBillTreeTypeEnum.BILL.getNumber();
	private String BILL_TYPE_CLOUD = EventBillTreeTypeEnum.CLOUD.getNumber();
	private String BILL_TYPE_APPLICATION = EventBillTreeTypeEnum.APPLICATION.getNumber();
	private String BILL_TYPE_BILL = EventBillTreeTypeEnum.BILL.getNumber();

	public InRecognitionService() {
		super();
	}

	/**
	 * 处理外部影响单据
	 * 
	 * @param formView 单据视图
	 * @param needUpdateBill 需要处理的单据标识
	 */
	public void dealOuterBill(IFormView formView, List<String> needUpdateBill, String insideNodeId) {

		// 查询需要插入的元数据表单
		QFilter qBillNumFilter = new QFilter("number", "in", needUpdateBill.toArray());
		// needUpdateBill must be non-null; a number with no form metadata produces no row, because
		// the loop below only walks the returned records.
		DynamicObject[] formMetas = QueryDataServiceUtils.loadDyn("bos_formmeta",
				// 影响单据表单主键，标识，名称，所在的应用
				"id,number,name,bizappid", new QFilter[] { qBillNumFilter });


		// 用于防重的信息收集器
		Set<String> appOrCloudInfos = new HashSet<>(16);
		// 新节点信息收集器（影响单据及其关联的应用及云）
		DynamicInfoCollection newEntityInfos = new DynamicInfoCollection(ResManager.loadKDString("暂存要创建行的数据信息。", "InRecognitionService_0", "pmgt-pmbs-business", new Object[0]), new String[] { "name", "number", "parentNum", "billTreeNodeType", "billTreeNode", "formmeta" });
		// 应用编码和菜单节点的映射关系
		Map<String, List<AppMenuInfo>> allAppMenus = AppMetadataCache.getAllAppMenus();

		// The bizapp list is loaded once and then scanned for each form to turn an application
		// number from the menu cache into its id.
		DynamicObjectCollection apps = BizAppServiceHelp.getAllBizApps();
		// 根据表单标识获取应用和云
		for (DynamicObject formMetaInfo : formMetas) {
			ILocaleString name = formMetaInfo.getLocaleString("name");
			String billNumber = formMetaInfo.getString("number");
			String bizAppId = null;

			// 通过单据标识找到对应的应用编码
			for (Entry<String, List<AppMenuInfo>> entry : allAppMenus.entrySet()) {
				List<AppMenuInfo> appMenuInfos = entry.getValue();
				// A form belongs to the first application, in map iteration order, that has a menu
				// whose formId equals the bill number; menu entries without a formId are ignored.
				boolean contain = appMenuInfos.stream().filter(it -> StringUtils.isNotEmpty(it.getFormId())).anyMatch(it -> it.getFormId().equals(billNumber));
				if (contain) {
					// If the menu's application number is not in the bizapp list, bizAppId stays
					// null and the fallback below applies.
					DynamicObject app = apps.stream().filter(it -> it.getString("number").equals(entry.getKey())).findFirst().orElse(null);
					bizAppId = (app != null) ? app.getString("id") : null;
					break;
				}

			}

			if (StringUtils.isEmpty(bizAppId)) {
				// 如果通过allAppMenus没找到bizAppId，则使用单据自有的bizAppId
				bizAppId = formMetaInfo.getString("bizappid");
			}

			// Bill rows are staged with parentNum set to the raw application id, which is replaced
			// by an "appNumber-type" key once the application is loaded below; the value order
			// follows the six property names given to the collection.
			newEntityInfos.addInfo(new Object[] { name, billNumber, bizAppId, BILL_TYPE_BILL, null, formMetaInfo });

			// The set gathers distinct application ids for the single bizapp query below; a null
			// id is added when neither lookup found one.
			appOrCloudInfos.add(bizAppId);
		}

		// 根据收集到的应用Id查询出对应的云跟应用信息
		QFilter idFilter = new QFilter("id", "in", appOrCloudInfos.toArray());
		DynamicObject[] appInfos = QueryDataServiceUtils.loadDyn("bos_devportal_bizapp",
				// 应用的名称，编码，所在的云，云编码，云名称
				"id,number,name,bizcloud.number,bizcloud.name", new QFilter[] { idFilter });

		// From here the same set holds cloud numbers, so each cloud is staged only once even when
		// several applications share it.
		appOrCloudInfos.clear();

		for (DynamicObject app : appInfos) {
			String id = app.getString("id");
			ILocaleString name = app.getLocaleString("name");
			String appNumber = app.getString("number");
			String cloudNum = app.getString("bizcloud.number");
			ILocaleString cloudName = app.getLocaleString("bizcloud.name");

			// add returns false for a cloud already seen, so two applications in the same cloud
			// yield a single cloud row, whose parent is "0".
			if (appOrCloudInfos.add(cloudNum)) {
				String rootId = "0";

				newEntityInfos.addInfo(new Object[] { cloudName, cloudNum, rootId, BILL_TYPE_CLOUD, null, null });
			}

			// Every bill row still pointing at this application's id is relinked to appNumber +
			// "-" + the application type number, the key batchCreateNode later matches against
			// registered rows.
			newEntityInfos.getAllInfoByOneProp("parentNum", id).forEach((info) -> {
				info.setValueByPropName("parentNum", appNumber + "-" + BILL_TYPE_APPLICATION);
			});
			// Application rows point at their cloud by the cloud number, a "-" and the cloud type
			// number.
			newEntityInfos.addInfo(new Object[] { name, appNumber, cloudNum + "-" + BILL_TYPE_CLOUD, BILL_TYPE_APPLICATION, null, null });
		}

		// 已注册行实体信息
		DynamicInfoCollection regedRowInfos = new DynamicInfoCollection(ResManager.loadKDString("已注册行的信息", "InRecognitionService_1", "pmgt-pmbs-business", new Object[0]), new String[] { "id", "number", "billtype" });
		// The rows already in the entry are the bills registered by earlier calls.
		formView.getModel().getEntryEntity("inrevfetchentry").forEach((row) -> regedRowInfos.addInfo(
				new Object[] { row.getString("id"), row.getString("structnumber"), BILL_TYPE_BILL }));
		// This branch removes each staged row whose number is already among the registered rows of
		// the same tree type.
		if (!regedRowInfos.isEmpty()) {
			// 已经注册的应用
			List<Object> regAppNums = regedRowInfos.getAllValOfOnePropByAnotherProp("number", "billtype", BILL_TYPE_APPLICATION);

			// 已经注册的云
			List<Object> regCloudNums = regedRowInfos.getAllValOfOnePropByAnotherProp("number", "billtype", BILL_TYPE_CLOUD);
			// 已经注册的单据
			List<Object> regBillNums = regedRowInfos.getAllValOfOnePropByAnotherProp("number", "billtype", BILL_TYPE_BILL);

			// 去重（1.重复的应用2.重复的云3.重复的影响单据）
			Iterator<InfoObject> iterator = newEntityInfos.getValues().iterator();
			while (iterator.hasNext()) {
				InfoObject infoObject = iterator.next();
				String type = (String) infoObject.getValueByPropName("billTreeNodeType");

				String num = (String) infoObject.getValueByPropName("number");

				if (type.equals(BILL_TYPE_APPLICATION)) {
					if (regAppNums.contains(num)) {
						iterator.remove();
					}
					continue;
				}

				if (type.equals(BILL_TYPE_CLOUD)) {
					if (regCloudNums.contains(num)) {
						iterator.remove();
					}
					continue;
				}

				if (type.equals(BILL_TYPE_BILL)) {
					if (regBillNums.contains(num)) {
						iterator.remove();
					}
				}

			}
		}

		// 去重后，多余的云剔除掉
		List<Object> neededCloud = newEntityInfos.getAllValOfOnePropByAnotherProp("parentNum", "billTreeNodeType", BILL_TYPE_APPLICATION);
		// neededCloud holds the parentNum of every application row left after the removal above.
		if (neededCloud != null) {
			Iterator<InfoObject> iterator = newEntityInfos.getValues().iterator();
			while (iterator.hasNext()) {
				InfoObject infoObject = iterator.next();

				String type = (String) infoObject.getValueByPropName("billTreeNodeType");

				// A cloud row survives only if some application row's parentNum equals its number
				// followed by "-cloud"; otherwise it is removed.
				String num = infoObject.getValueByPropName("number") + "-cloud";

				if (type.equals(BILL_TYPE_CLOUD) && !(neededCloud.contains(num))) {
					iterator.remove();
				}
			}
		}

		// 构建结构
		IDataModel model = formView.getModel();

		// Only rows whose billTreeNodeType equals billType_bill are created here; application and
		// cloud rows stay staged and do not reach the grid in this call.
		batchCreateNode(formView, newEntityInfos, regedRowInfos, billType_bill);

		// 更新整个分录到前台
		DynamicObjectCollection fetchEntry = model.getEntryEntity("inrevfetchentry");
		// The cache update and the view update both target the same entry key, so rows added to
		// the model are shown on the client.
		model.updateEntryCache(fetchEntry);
		formView.updateView("inrevfetchentry");
	}

	/**
	 * 批量创建节点到模型里边
	 * 
	 * @param formView
	 * @param newBillInfo
	 * @param regedRowInfos
	 * @param billType
	 */
	private void batchCreateNode(IFormView formView, DynamicInfoCollection newBillInfo,
			DynamicInfoCollection regedRowInfos, String billType) {

		// Rows are processed in the collection's order; with none of this type, creation is
		// skipped but the relinking below still runs.
		List<InfoObject> newNodes = newBillInfo.getAllInfoByOneProp("billTreeNodeType", billType);
		if (!newNodes.isEmpty()) {
			newNodes.forEach((newNode) -> {
				String num = (String) newNode.getValueByPropName("number");
				ILocaleString name = (ILocaleString) newNode.getValueByPropName("name");
				String parentId = (String) newNode.getValueByPropName("parentNum");
				String longNumber = null;
				// A long number "parentNumber.num" is built only when parentNum matches the id of
				// a registered row, e.g. a registered row with id "101" and number "pm" plus a
				// child "bill1" gives "pm.bill1"; otherwise it stays null.
				if (StringUtils.isNotEmpty(parentId) && (regedRowInfos != null)) {
					InfoObject parentInfoObject = regedRowInfos.getInfoByOneProp("id", parentId);
					if (parentInfoObject != null) {
						longNumber = String.format("%s.%s",
								parentInfoObject.getValueByPropName("number"), num);
					}
				}

				DynamicObject  formMeta = (DynamicObject) newNode.getValueByPropName("formmeta");

				DynamicObject node = createNode(formView, name, num, longNumber,
						formMeta);

				// Recording (row id, number, type) lets later lookups by id resolve this new row
				// as a parent.
				if (regedRowInfos != null) {
					regedRowInfos.addInfo(new Object[] {
							node.getString("id"), num,billType });
				}
				// The created entry row is stored on the staged info, so holders of newBillInfo
				// can reach it.
				newNode.setValueByPropName("billTreeNode", node);
			});
		}

		// Each staged row whose parentNum is a registered row's number + "-" + type gets that
		// row's id instead, e.g. "pm-" + type becomes "101"; indexes 0 and 1 are id and number, in
		// the order given when regedRowInfos was built.
		if (regedRowInfos != null) {
			List<InfoObject> regNodeInfo = regedRowInfos.getAllInfoByOneProp("billtype",
					billType);

			regNodeInfo.forEach((node) -> {
				String rowId = (String) node.getValueByPropIndex(0);
				String num = (String) node.getValueByPropIndex(1);

				List<InfoObject> newBills = newBillInfo.getAllInfoByOneProp("parentNum",
						num + "-" + billType);

				newBills.forEach((bill) -> {
					bill.setValueByPropName("parentNum", rowId);
				});
			});
		}
	}

	/**
	 * 创建节点的工具类
	 * 
	 * @param formView
	 * @param formMeta
	 * @param name
	 * @param number
	 * @return
	 */
	private DynamicObject createNode(IFormView formView, ILocaleString name, String number,
			String longNumber, DynamicObject formMeta) {
		// Appends one row to the "inrevfetchentry" entry and fills its number and name; the row is
		// returned so the caller can record its id.
		IDataModel model = formView.getModel();
		// 子节点 inrevfetchentry
		DynamicObjectCollection fetchEntry = model.getEntryEntity("inrevfetchentry");
		DynamicObject newEntry = fetchEntry.addNew();
		newEntry.set("structnumber", number);
		newEntry.set("structname", name);

		// The staged formmeta holds only the fields queried earlier, so the record is reloaded by
		// id before it is set on the row; with no formMeta the field is left unset.
		if (formMeta != null) {
			formMeta = BusinessDataServiceHelper
					.loadSingle(formMeta.get("id"), "bos_formmeta");
			newEntry.set("formmeta", formMeta);
		}

		return newEntry;
	}
}
