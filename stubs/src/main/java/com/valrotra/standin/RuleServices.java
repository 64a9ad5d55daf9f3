/*
 * Server stand-in: this file belongs to the stand-in for the data, document and workflow server
 * that the client talks to. It is not part of the client; it runs on localhost for tests and trials.
 */
package com.valrotra.standin;

import com.valrotra.client.webservice.AdapterException;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.result.DialogResult;
import com.valrotra.datamodel.result.EntityListResult;
import com.valrotra.datamodel.result.EntityResult;
import com.valrotra.datamodel.result.RelationListResult;
import com.valrotra.datamodel.result.Result;

import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rules: rule sets hold conditional rules (an attribute of the object matches a value, with
 * nested rules, else-if and else branches) and rule instances (checks of a rule class). A rule set
 * fits an object when one of its rules holds and all its rule instances do. The rules fetched for
 * an object are "rule.&lt;rule set name&gt;" values saying whether the rule set fits it.
 */
public class RuleServices implements ServiceHandler
{
	static final String BASE = BaseTypes.BASE;
	static final String RULE_SET = "RuleSet"; //$NON-NLS-1$
	static final String CONDITIONAL = "ConditionalRule"; //$NON-NLS-1$
	static final String ELSE = "ElseRule"; //$NON-NLS-1$
	static final String INSTANCE = "RuleInstance"; //$NON-NLS-1$
	static final String RULES = "Rules"; //$NON-NLS-1$
	static final String BRANCHES = "Else"; //$NON-NLS-1$
	static final String INSTANCES = "RuleInstances"; //$NON-NLS-1$
	/** The rule classes: name, class name, description. */
	static final String[][] RULE_CLASSES = {{"Required attribute", "com.valrotra.rules.RequiredAttributeRule", "The attribute has a value"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			{"Attribute pattern", "com.valrotra.rules.AttributePatternRule", "The attribute's value matches the pattern (* and ?)"}}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	@Override
	public void defineModel(StandinModel model)
	{
		StandinModel.Type ruleSet = model.type(BASE, RULE_SET, "Root"); //$NON-NLS-1$
		ruleSet.attr("Name").key(); //$NON-NLS-1$
		ruleSet.attr("Description"); //$NON-NLS-1$
		ruleSet.displayAttribute("Name"); //$NON-NLS-1$
		StandinModel.Type rule = model.type(BASE, "Rule", "Root"); //$NON-NLS-1$ //$NON-NLS-2$
		rule.attr("Name"); //$NON-NLS-1$
		rule.displayAttribute("Name"); //$NON-NLS-1$
		StandinModel.Type conditional = model.type(BASE, CONDITIONAL, "Rule"); //$NON-NLS-1$
		conditional.attr("Attribute"); //$NON-NLS-1$
		conditional.attr("Value"); //$NON-NLS-1$
		conditional.attr("ElseIf", "boolean").readOnly(); //$NON-NLS-1$ //$NON-NLS-2$
		model.type(BASE, ELSE, "Rule"); //$NON-NLS-1$

		StandinModel.Type instance = model.type(BASE, INSTANCE, "Root"); //$NON-NLS-1$
		instance.attr("Name"); //$NON-NLS-1$
		instance.attr("RuleClassName").required().values(RULE_CLASSES[0][1], RULE_CLASSES[1][1]); //$NON-NLS-1$
		instance.attr("AttributeName"); //$NON-NLS-1$
		instance.displayAttribute("Name"); //$NON-NLS-1$
		model.type(BASE, "RequiredAttributeRule", INSTANCE); //$NON-NLS-1$
		model.type(BASE, "AttributePatternRule", INSTANCE).attr("Pattern"); //$NON-NLS-1$ //$NON-NLS-2$
		StandinModel.Type ruleClass = model.type(BASE, "RuleClass", "Root"); //$NON-NLS-1$ //$NON-NLS-2$
		ruleClass.attr("Name").key(); //$NON-NLS-1$
		ruleClass.attr("RuleClassName").required(); //$NON-NLS-1$
		ruleClass.attr("Description"); //$NON-NLS-1$
		ruleClass.displayAttribute("Name"); //$NON-NLS-1$

		model.role(BASE, RULES, RULE_SET, "Rule", null, "RuleOf"); //$NON-NLS-1$ //$NON-NLS-2$
		model.role(BASE, RULES, CONDITIONAL, "Rule", null, "RuleOf"); //$NON-NLS-1$ //$NON-NLS-2$
		model.role(BASE, BRANCHES, CONDITIONAL, "Rule", null, "BranchOf"); //$NON-NLS-1$ //$NON-NLS-2$
		model.role(BASE, INSTANCES, RULE_SET, INSTANCE, null, "RuleInstanceOf"); //$NON-NLS-1$
	}

	@Override
	public void register(ServiceRegistry r)
	{
		r.add("EAService.getDialogValues|AddRule.add", //$NON-NLS-1$
				req -> new DialogResult(FormServices.buildForm(req, EntityType.getInstance(BASE, CONDITIONAL), "Create", null, req.getDialog()))); //$NON-NLS-1$
		r.add("AddRule.add", this::add); //$NON-NLS-1$
		r.add("AddRule.addElseRule", req -> branch(req, false)); //$NON-NLS-1$
		r.add("AddRule.addElseIfRule", req -> branch(req, true)); //$NON-NLS-1$
		r.add("AddRuleInstance.add", this::addInstance); //$NON-NLS-1$
		r.add(EntityType.getInstance(BASE, INSTANCE), "EAService.create", this::create); //$NON-NLS-1$
		r.add("AddRuleInstance.getRuleList", this::instances); //$NON-NLS-1$
		r.add("UpdateRule.update", this::update); //$NON-NLS-1$
		r.add("ValidateStructure.queryRuleSet", req -> ruleSets(req, null)); //$NON-NLS-1$
		r.add("ValidateStructure.queryMatchingRuleSet", req -> ruleSets(req, req.getStore().get(req.getId()))); //$NON-NLS-1$
		r.add("FetchRules.fetchRules", this::fetchRules); //$NON-NLS-1$
	}

	@Override
	public void seed(StandinServer server)
	{
		for (String[] ruleClass : RULE_CLASSES)
		{
			server.getStore().create(EntityType.getInstance(BASE, "RuleClass"), Map.of("Name", ruleClass[0], "RuleClassName", ruleClass[1], "Description", ruleClass[2])); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
	}

	/**
	 * Object service on a rule set or rule, parameters: the dialog, the type of the new rule. The
	 * new rule with the dialog's values, below the object.
	 */
	private Result add(ServiceRequest request)
	{
		Store store = request.getStore();
		Store.StoredObject parent = store.get(request.getId());
		EntityType type = request.get(1, EntityType.class);
		if (type == null || !request.getModel().isSubType(EntityType.getInstance(BASE, "Rule"), type)) //$NON-NLS-1$
		{
			throw new AdapterException("No rule type: " + type, Response.Status.BAD_REQUEST); //$NON-NLS-1$
		}
		Store.StoredObject rule = store.create(type, ObjectServices.values(request, type, request.getDialog(), true));
		store.relate(parent, rule, RULES, null, null);
		return new EntityResult(store.toEntity(rule));
	}

	/**
	 * Object service on a conditional rule: a new else-if branch, or its else branch (the one it
	 * has, else a new one).
	 */
	private Result branch(ServiceRequest request, boolean elseIf)
	{
		Store store = request.getStore();
		Store.StoredObject rule = store.get(request.getId());
		if (!request.getModel().isSubType(EntityType.getInstance(BASE, CONDITIONAL), rule.getType()))
		{
			throw new AdapterException("Only a conditional rule has branches", Response.Status.BAD_REQUEST); //$NON-NLS-1$
		}
		if (!elseIf)
		{
			for (Store.StoredObject existing : related(store, rule, BRANCHES))
			{
				if (existing.getType().getType().equals(ELSE))
				{
					return new EntityResult(store.toEntity(existing));
				}
			}
		}
		Map<String, Object> values = new LinkedHashMap<>(ObjectServices.values(request, EntityType.getInstance(BASE, elseIf ? CONDITIONAL : ELSE), new com.valrotra.datamodel.Dialog(), true));
		values.put("Name", elseIf ? "else if" : "else"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (elseIf)
		{
			values.put("ElseIf", Boolean.TRUE); //$NON-NLS-1$
		}
		Store.StoredObject created = store.create(EntityType.getInstance(BASE, elseIf ? CONDITIONAL : ELSE), values);
		store.relate(rule, created, BRANCHES, null, null);
		return new EntityResult(store.toEntity(created));
	}

	/**
	 * Object service, parameter: a dialog of type RuleSet naming the RuleClassName. A new rule
	 * instance of that class (the type named like the class, else RuleInstance) below the object.
	 */
	private Result addInstance(ServiceRequest request)
	{
		Store store = request.getStore();
		Store.StoredObject parent = store.get(request.getId());
		Object className = Store.plain(request.getValues(request.getDialog(), EntityType.getInstance(BASE, INSTANCE), false).get("RuleClassName")); //$NON-NLS-1$
		if (Values.isBlank(className))
		{
			throw new AdapterException("No RuleClassName given", Response.Status.BAD_REQUEST); //$NON-NLS-1$
		}
		String simpleName = String.valueOf(className).substring(String.valueOf(className).lastIndexOf('.') + 1);
		EntityType type = instanceType(request, className, EntityType.getInstance(BASE, INSTANCE));
		Map<String, Object> values = new LinkedHashMap<>(ObjectServices.values(request, type, new com.valrotra.datamodel.Dialog(), true));
		values.put("Name", simpleName); //$NON-NLS-1$
		values.put("RuleClassName", String.valueOf(className)); //$NON-NLS-1$
		Store.StoredObject created = store.create(type, values);
		store.relate(parent, created, INSTANCES, null, null);
		return new EntityResult(store.toEntity(created));
	}

	/**
	 * Parameter: the create dialog. A new rule instance of the rule class the dialog names (the
	 * type named like the class, else the called type), below no rule set.
	 */
	private Result create(ServiceRequest request)
	{
		Object className = Store.plain(request.getValues(request.getDialog(), request.getType(), false).get("RuleClassName")); //$NON-NLS-1$
		EntityType type = instanceType(request, className, request.getType());
		Store.StoredObject created = request.getStore().create(type, ObjectServices.values(request, type, request.getDialog(), true));
		HistoryServices.record(request, created, null);
		return new EntityResult(request.getStore().toEntity(created));
	}

	/** The rule instance type named like the simple name of the class, else the given type. */
	private static EntityType instanceType(ServiceRequest request, Object className, EntityType otherwise)
	{
		String name = String.valueOf(className);
		EntityType type = EntityType.getInstance(BASE, name.substring(name.lastIndexOf('.') + 1));
		return request.getModel().containsType(type) && request.getModel().isSubType(EntityType.getInstance(BASE, INSTANCE), type) ? type : otherwise;
	}

	/** Object service: the rule instances below the object. */
	private Result instances(ServiceRequest request)
	{
		Store store = request.getStore();
		Store.StoredObject o = store.get(request.getId());
		List<Relation> result = new ArrayList<>();
		for (Store.StoredRelation r : store.getRelations(o, INSTANCES, null))
		{
			result.add(store.toRelation(r, o));
		}
		return new RelationListResult(result.toArray(new Relation[0]));
	}

	/** Object service, parameter: the update dialog of a rule or rule instance. */
	private Result update(ServiceRequest request)
	{
		Store.StoredObject o = request.getStore().get(request.getId());
		request.getStore().update(o, ObjectServices.values(request, o.getType(), request.getDialog(), false));
		return new EntityResult(request.getStore().toEntity(o));
	}

	/** All rule sets, or those that fit the object. */
	private Result ruleSets(ServiceRequest request, Store.StoredObject object)
	{
		Store store = request.getStore();
		List<Relation> result = new ArrayList<>();
		for (Store.StoredObject ruleSet : store.query(EntityType.getInstance(BASE, RULE_SET), x -> true))
		{
			if (object == null || fits(store, ruleSet, object))
			{
				result.add(new Relation(null, store.toEntity(ruleSet), RULE_SET));
			}
		}
		return new RelationListResult(result.toArray(new Relation[0]));
	}

	/**
	 * Parameters: the IDs of objects and relations, the names of the rules wanted (empty: all).
	 * Each object gets "rule.&lt;name&gt;" = whether the rule set of that name fits it.
	 */
	private Result fetchRules(ServiceRequest request)
	{
		Store store = request.getStore();
		List<Object> wanted = request.getList(1);
		List<Store.StoredObject> objects = new ArrayList<>();
		for (Object id : request.getList(0))
		{
			Store.StoredObject o = store.find((ClientIDAttribute) id);
			if (o == null)
			{
				continue;
			}
			Map<String, Object> values = new LinkedHashMap<>();
			for (Store.StoredObject ruleSet : store.query(EntityType.getInstance(BASE, RULE_SET), x -> wanted.isEmpty() || wanted.contains(x.get("Name")))) //$NON-NLS-1$
			{
				values.put("rule." + ruleSet.get("Name"), Boolean.toString(fits(store, ruleSet, o))); //$NON-NLS-1$ //$NON-NLS-2$
			}
			store.update(o, values);
			objects.add(o);
		}
		List<Entity> entities = new ArrayList<>();
		for (Store.StoredObject o : objects)
		{
			entities.add(store.toEntity(o));
		}
		return new EntityListResult(entities.toArray(new Entity[0]));
	}

	/**
	 * A rule set fits an object when it has rules or rule instances, one of its rules holds (if
	 * it has rules) and every rule instance does.
	 */
	static boolean fits(Store store, Store.StoredObject ruleSet, Store.StoredObject object)
	{
		List<Store.StoredObject> rules = related(store, ruleSet, RULES);
		List<Store.StoredObject> checks = related(store, ruleSet, INSTANCES);
		if (rules.isEmpty() && checks.isEmpty())
		{
			return false;
		}
		for (Store.StoredObject check : checks)
		{
			Object value = object.get(String.valueOf(check.get("AttributeName"))); //$NON-NLS-1$
			Object pattern = check.get("Pattern"); //$NON-NLS-1$
			if (Values.isBlank(value) || (!Values.isBlank(pattern) && !Values.matchesValue(value, pattern)))
			{
				return false;
			}
		}
		return rules.isEmpty() || anyHolds(store, rules, object);
	}

	private static boolean anyHolds(Store store, List<Store.StoredObject> rules, Store.StoredObject object)
	{
		for (Store.StoredObject rule : rules)
		{
			if (holds(store, rule, object))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * A conditional rule holds when the object's attribute matches its value (a blank value: has
	 * a value) and it has no nested rules or one of them holds; when the condition fails, its
	 * first else-if branch whose condition holds decides, else its else branch. An else rule
	 * holds when it has no nested rules or one of them holds.
	 */
	private static boolean holds(Store store, Store.StoredObject rule, Store.StoredObject object)
	{
		List<Store.StoredObject> nested = related(store, rule, RULES);
		if (!rule.getType().getType().equals(CONDITIONAL))
		{
			return nested.isEmpty() || anyHolds(store, nested, object);
		}
		if (condition(rule, object))
		{
			return nested.isEmpty() || anyHolds(store, nested, object);
		}
		Store.StoredObject otherwise = null;
		for (Store.StoredObject branch : related(store, rule, BRANCHES))
		{
			if (!branch.getType().getType().equals(CONDITIONAL))
			{
				otherwise = branch;
			}
			else if (condition(branch, object))
			{
				List<Store.StoredObject> inner = related(store, branch, RULES);
				return inner.isEmpty() || anyHolds(store, inner, object);
			}
		}
		return otherwise != null && holds(store, otherwise, object);
	}

	private static boolean condition(Store.StoredObject rule, Store.StoredObject object)
	{
		Object attribute = rule.get("Attribute"); //$NON-NLS-1$
		if (Values.isBlank(attribute))
		{
			return false;
		}
		Object value = object.get(String.valueOf(attribute));
		Object wanted = rule.get("Value"); //$NON-NLS-1$
		return Values.isBlank(wanted) ? !Values.isBlank(value) : !Values.isBlank(value) && Values.matchesValue(value, wanted);
	}

	private static List<Store.StoredObject> related(Store store, Store.StoredObject o, String role)
	{
		List<Store.StoredObject> result = new ArrayList<>();
		for (Store.StoredRelation r : store.getRelations(o, role, null))
		{
			if (r.getLeft() == o)
			{
				result.add(r.getRight());
			}
		}
		return result;
	}
}
