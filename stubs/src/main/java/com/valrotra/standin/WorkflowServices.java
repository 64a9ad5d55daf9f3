/*
 * Server stand-in: this file belongs to the stand-in for the data, document and workflow server
 * that the client talks to. It is not part of the client; it runs on localhost for tests and trials.
 */
package com.valrotra.standin;

import com.valrotra.client.webservice.AdapterException;
import com.valrotra.client.webservice.AttributeValidationException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.BlobAttribute;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.result.DialogResult;
import com.valrotra.datamodel.result.EntityResult;
import com.valrotra.datamodel.result.NullResult;
import com.valrotra.datamodel.result.ObjectResult;
import com.valrotra.datamodel.result.RelationListResult;
import com.valrotra.datamodel.result.RelationResult;
import com.valrotra.datamodel.result.Result;

import jakarta.ws.rs.core.Response;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Workflows: BPMN processes (IActivitiWorkflowService, IActivitiRuntimeService), classic workflows
 * (Workflow.*, one service per transition name), their deployment from process archives and the
 * work list. A definition (type WorkflowDefinition) is read from its source, BPMN 2.0 or a jPDL
 * processdefinition.xml, into nodes (task, wait state, signal and message events) joined by
 * transitions. An instance (PersistentActivitiRoot for BPMN, State for classic) stands at one
 * node, on an item or on none, and the calls move it along; terminating deletes it.
 */
public class WorkflowServices implements ServiceHandler
{
	static final String BASE = BaseTypes.BASE;
	static final String DEFINITION = "WorkflowDefinition"; //$NON-NLS-1$
	static final String BPMN = "PersistentActivitiRoot"; //$NON-NLS-1$
	static final String CLASSIC = "State"; //$NON-NLS-1$
	static final String RUNNING = "Running"; //$NON-NLS-1$
	static final String ENDED = "Ended"; //$NON-NLS-1$

	/** A node of a process and the transitions that leave it (name to target node). */
	static class Step
	{
		final String name;
		final String kind;
		final Map<String, String> transitions = new LinkedHashMap<>();

		Step(String name, String kind)
		{
			this.name = name;
			this.kind = kind;
		}
	}

	/** The nodes of a definition, in the order of its source. */
	static class Process
	{
		final String name;
		final boolean bpmn;
		final Map<String, Step> steps = new LinkedHashMap<>();

		Process(String name, boolean bpmn)
		{
			this.name = name;
			this.bpmn = bpmn;
		}

		Step start()
		{
			for (Step s : steps.values())
			{
				if ("start".equals(s.kind)) //$NON-NLS-1$
				{
					return s;
				}
			}
			return steps.values().iterator().next();
		}
	}

	private final Map<String, Process> processes = new ConcurrentHashMap<>();
	private ServiceRegistry registry;

	@Override
	public void defineModel(StandinModel model)
	{
		StandinModel.Type definition = model.type(BASE, DEFINITION, "Root"); //$NON-NLS-1$
		definition.attr("Name").readOnly(); //$NON-NLS-1$
		definition.attr("Version", "long").readOnly(); //$NON-NLS-1$ //$NON-NLS-2$
		definition.attr("Kind").readOnly(); //$NON-NLS-1$
		definition.attr("Source").length(-1).hidden(); //$NON-NLS-1$
		definition.displayAttribute("Name"); //$NON-NLS-1$

		for (String name : new String[] {BPMN, CLASSIC})
		{
			StandinModel.Type instance = model.type(BASE, name, "Root"); //$NON-NLS-1$
			instance.attr("Name"); //$NON-NLS-1$
			instance.attr("Workflow").readOnly(); //$NON-NLS-1$
			instance.attr("Version", "long").readOnly(); //$NON-NLS-1$ //$NON-NLS-2$
			instance.attr("Item").readOnly(); //$NON-NLS-1$
			instance.attr("Status").values(RUNNING, ENDED).readOnly(); //$NON-NLS-1$
			instance.attr("Initiator").readOnly(); //$NON-NLS-1$
			instance.attr("Comment").length(-1); //$NON-NLS-1$
			instance.attr("History").length(-1).readOnly(); //$NON-NLS-1$
			instance.attr("Title").readOnly(); //$NON-NLS-1$
			instance.displayAttribute("Title"); //$NON-NLS-1$
		}
		StandinModel.Type bpmn = model.type(BASE, BPMN, "Root"); //$NON-NLS-1$
		bpmn.attr("CurrentStateName").readOnly(); //$NON-NLS-1$
		bpmn.attr("StateNames").readOnly().multiselection(); //$NON-NLS-1$
		for (String service : new String[] {"IActivitiRuntimeService.complete", "IActivitiRuntimeService.signal", "IActivitiRuntimeService.message"}) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		{
			bpmn.form(service, "Comment"); //$NON-NLS-1$
		}
		model.type(BASE, CLASSIC, "Root").attr("Transitions").readOnly().multiselection(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public void register(ServiceRegistry r)
	{
		registry = r;
		r.add("EAService.getDialogValues|IActivitiWorkflowService.startWorkflowWithDialog", req -> startForm(req, true)); //$NON-NLS-1$
		r.add("EAService.getDialogValues|StartWorkflow", req -> startForm(req, false)); //$NON-NLS-1$
		r.add("EAService.getDialogValues|Signal", this::signalForm); //$NON-NLS-1$
		r.add("IActivitiWorkflowService.startWorkflowWithDialog", req -> start(req, true, req.get(0, ClientIDAttribute.class))); //$NON-NLS-1$
		r.add("IActivitiWorkflowService.upgradeWorkflowDefinition", req -> new ObjectResult(upgrade(req, req.get(0, ClientIDAttribute.class), true).get("Version"))); //$NON-NLS-1$ //$NON-NLS-2$
		r.add("IActivitiRuntimeService.complete", req -> move(req, true, "task", null)); //$NON-NLS-1$ //$NON-NLS-2$
		r.add("IActivitiRuntimeService.signal", req -> move(req, true, "signal", null)); //$NON-NLS-1$ //$NON-NLS-2$
		r.add("IActivitiRuntimeService.message", req -> move(req, true, "message", null)); //$NON-NLS-1$ //$NON-NLS-2$
		r.add("IActivitiRuntimeService.terminateWorkflow", req -> terminate(req, true)); //$NON-NLS-1$
		r.add("IActivitiRuntimeService.generateItemImage", this::image); //$NON-NLS-1$
		r.add("Workflow.startWorkflow", req -> start(req, false, req.getId())); //$NON-NLS-1$
		r.add("Workflow.startTypeWorkflow", req -> start(req, false, null)); //$NON-NLS-1$
		r.add("Workflow.signal", req -> move(req, false, null, req.getString(0))); //$NON-NLS-1$
		r.add("Workflow.resume", req -> move(req, false, "state", "null".equals(req.getString(0)) ? null : req.getString(0))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		r.add("Workflow.terminateWorkflow", req -> terminate(req, false)); //$NON-NLS-1$
		r.add("Workflow.upgradeWorkflow", req -> new EntityResult(req.getStore().toEntity(upgrade(req, req.getId(), false)))); //$NON-NLS-1$
		r.add("Workflow.deployWorkflow", this::deploy); //$NON-NLS-1$
		r.add("EAService.getWorklist", this::worklist); //$NON-NLS-1$
	}

	@Override
	public void seed(StandinServer server)
	{
		define(server.getStore(), "Review.bpmn20.xml", ("<definitions xmlns='http://www.omg.org/spec/BPMN/20100524/MODEL'><process id='review' name='Review'>" //$NON-NLS-1$ //$NON-NLS-2$
				+ "<startEvent id='start'/><userTask id='check' name='Check'/><userTask id='approve' name='Approve'/>" //$NON-NLS-1$
				+ "<intermediateCatchEvent id='answer' name='Customer answer'><messageEventDefinition/></intermediateCatchEvent>" //$NON-NLS-1$
				+ "<intermediateCatchEvent id='release' name='Release'><signalEventDefinition/></intermediateCatchEvent><endEvent id='end' name='Done'/>" //$NON-NLS-1$
				+ "<sequenceFlow sourceRef='start' targetRef='check'/><sequenceFlow sourceRef='check' targetRef='approve'/><sequenceFlow sourceRef='approve' targetRef='answer'/>" //$NON-NLS-1$
				+ "<sequenceFlow sourceRef='answer' targetRef='release'/><sequenceFlow sourceRef='release' targetRef='end'/></process></definitions>").getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
		define(server.getStore(), "processdefinition.xml", ("<process-definition name='Issue Workflow'><start-state name='start'><transition to='New'/></start-state>" //$NON-NLS-1$ //$NON-NLS-2$
				+ "<task-node name='New'><transition name='accept' to='In Progress'/><transition name='reject' to='Closed'/></task-node>" //$NON-NLS-1$
				+ "<task-node name='In Progress'><transition name='resolve' to='Resolved'/></task-node>" //$NON-NLS-1$
				+ "<state name='Resolved'><transition name='close' to='Closed'/><transition name='reopen' to='In Progress'/></state>" //$NON-NLS-1$
				+ "<end-state name='Closed'/></process-definition>").getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
	}

	/**
	 * Parameters: the dialog with ParFileData, a process archive (jar) holding a jPDL
	 * processdefinition.xml or BPMN files (*.bpmn, *.bpmn20.xml). Each definition in it is stored
	 * as the next version of its name; the last one is the result.
	 */
	private Result deploy(ServiceRequest request) throws IOException
	{
		Object data = request.getDialog().getAttribute(AttributeKey.getInstance("ParFileData", request.getType().getSystem())).getValue(); //$NON-NLS-1$
		byte[] archive = data instanceof BlobAttribute ? ((BlobAttribute) data).getData() : (byte[]) data;
		Store.StoredObject deployed = null;
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive)))
		{
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
			{
				String name = entry.getName().toLowerCase();
				if (name.endsWith("processdefinition.xml") || name.endsWith(".bpmn") || name.endsWith(".bpmn20.xml")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				{
					deployed = define(request.getStore(), name, zip.readAllBytes());
				}
			}
		}
		if (deployed == null)
		{
			throw new AdapterException("The archive holds no processdefinition.xml and no BPMN file", Response.Status.BAD_REQUEST); //$NON-NLS-1$
		}
		return new EntityResult(request.getStore().toEntity(deployed));
	}

	private Store.StoredObject define(Store store, String fileName, byte[] source)
	{
		Process process = parse(fileName, source);
		long version = 1;
		for (Store.StoredObject o : definitions(store, process.name))
		{
			version = Math.max(version, ((Number) o.get("Version")).longValue() + 1); //$NON-NLS-1$
		}
		Map<String, Object> values = new LinkedHashMap<>();
		values.put("Name", process.name); //$NON-NLS-1$
		values.put("Version", version); //$NON-NLS-1$
		values.put("Kind", process.bpmn ? "BPMN" : "Classic"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		values.put("Source", new String(source, StandardCharsets.UTF_8)); //$NON-NLS-1$
		Store.StoredObject o = store.create(EntityType.getInstance(BASE, DEFINITION), values);
		processes.put(o.getId().getValue(), process);
		// a classic workflow's transitions are services of their own (the actions of SimpleWorkflowTask)
		for (Step step : process.steps.values())
		{
			for (String transition : step.transitions.keySet())
			{
				if (!process.bpmn && !known(transition))
				{
					registry.add(transition, this::transition);
				}
			}
		}
		return o;
	}

	private boolean known(String service)
	{
		try
		{
			return registry.find(EntityType.getInstance(BASE, CLASSIC), service) != null;
		}
		catch (AdapterException e)
		{
			return false;
		}
	}

	/**
	 * The process of a stored definition, read from its source on first use; null if it has none.
	 */
	private Process parsed(Store.StoredObject definition)
	{
		Object source = definition.get("Source"); //$NON-NLS-1$
		return source == null ? processes.get(definition.getId().getValue())
				: processes.computeIfAbsent(definition.getId().getValue(), id -> parse(String.valueOf(definition.get("Name")), String.valueOf(source).getBytes(StandardCharsets.UTF_8))); //$NON-NLS-1$
	}

	/**
	 * The definition of a jPDL processdefinition.xml (start-state, task-node, state, end-state,
	 * transition name/to) or of the first BPMN 2.0 process (startEvent, userTask, receiveTask,
	 * intermediateCatchEvent with a signal or message definition, endEvent, sequenceFlow).
	 */
	static Process parse(String fileName, byte[] source)
	{
		Element root;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
			root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(source)).getDocumentElement();
		}
		catch (Exception e)
		{
			throw new AdapterException(fileName + " is no valid definition: " + e.getMessage(), Response.Status.BAD_REQUEST); //$NON-NLS-1$
		}
		if ("process-definition".equals(root.getLocalName())) //$NON-NLS-1$
		{
			Process process = new Process(root.getAttribute("name"), false); //$NON-NLS-1$
			for (Element e : children(root, null))
			{
				// Only start-state, task-node, state and end-state become nodes. A transition to a
				// decision, fork, join or plain node therefore fails in check, whereas jBPM runs
				// those as nodes.
				String kind = Map.of("start-state", "start", "task-node", "task", "state", "state", "end-state", "end").get(e.getLocalName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
				if (kind != null)
				{
					Step step = new Step(e.getAttribute("name"), kind); //$NON-NLS-1$
					for (Element t : children(e, "transition")) //$NON-NLS-1$
					{
						step.transitions.put(t.getAttribute("name").isEmpty() ? t.getAttribute("to") : t.getAttribute("name"), t.getAttribute("to")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					}
					process.steps.put(step.name, step);
				}
			}
			return check(fileName, process);
		}
		List<Element> found = children(root, "process"); //$NON-NLS-1$
		if (found.isEmpty())
		{
			throw new AdapterException(fileName + " holds no process", Response.Status.BAD_REQUEST); //$NON-NLS-1$
		}
		// Only the first process element is read. Activiti deploys every process that one
		// definitions element holds.
		Element p = found.get(0);
		Process process = new Process(p.getAttribute("name").isEmpty() ? p.getAttribute("id") : p.getAttribute("name"), true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Map<String, Step> byId = new LinkedHashMap<>();
		for (Element e : children(p, null))
		{
			// Gateways, service and script tasks, subprocesses and other BPMN elements get no node
			// here. A sequence flow from or to one of them is dropped below, whereas Activiti
			// executes them.
			String kind = Map.of("startEvent", "start", "userTask", "task", "receiveTask", "signal", "endEvent", "end").get(e.getLocalName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
			if ("intermediateCatchEvent".equals(e.getLocalName())) //$NON-NLS-1$
			{
				// Any catch event without a message definition, a timer event included, waits here
				// for a signal. Activiti fires a timer event by itself when its time comes.
				kind = children(e, "messageEventDefinition").isEmpty() ? "signal" : "message"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			if (kind != null)
			{
				Step step = new Step(e.getAttribute("name").isEmpty() ? e.getAttribute("id") : e.getAttribute("name"), kind); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				byId.put(e.getAttribute("id"), step); //$NON-NLS-1$
				process.steps.put(step.name, step);
			}
		}
		for (Element flow : children(p, "sequenceFlow")) //$NON-NLS-1$
		{
			Step from = byId.get(flow.getAttribute("sourceRef")); //$NON-NLS-1$
			Step to = byId.get(flow.getAttribute("targetRef")); //$NON-NLS-1$
			if (from != null && to != null)
			{
				// A flow's conditionExpression is not read. Activiti evaluates it to decide which
				// outgoing flows to take.
				from.transitions.put(flow.getAttribute("name").isEmpty() ? to.name : flow.getAttribute("name"), to.name); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return check(fileName, process);
	}

	private static Process check(String fileName, Process process)
	{
		if (process.name.isEmpty() || process.steps.isEmpty())
		{
			throw new AdapterException(fileName + " defines no named process with nodes", Response.Status.BAD_REQUEST); //$NON-NLS-1$
		}
		for (Step step : process.steps.values())
		{
			for (String target : step.transitions.values())
			{
				if (!process.steps.containsKey(target))
				{
					throw new AdapterException(fileName + ": transition from " + step.name + " to unknown node " + target, Response.Status.BAD_REQUEST); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		return process;
	}

	private static List<Element> children(Element parent, String localName)
	{
		List<Element> result = new ArrayList<>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Node n = nodes.item(i);
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName())))
			{
				result.add((Element) n);
			}
		}
		return result;
	}

	private static List<Store.StoredObject> definitions(Store store, String name)
	{
		return store.query(EntityType.getInstance(BASE, DEFINITION), o -> name == null || name.equals(o.get("Name"))); //$NON-NLS-1$
	}

	/** The latest version of the named definition of the kind. */
	private Store.StoredObject latest(Store store, String name, boolean bpmn)
	{
		Store.StoredObject result = null;
		for (Store.StoredObject o : definitions(store, name))
		{
			Process p = parsed(o);
			if (p != null && p.bpmn == bpmn && o.get("Version") != null //$NON-NLS-1$
					&& (result == null || ((Number) o.get("Version")).longValue() > ((Number) result.get("Version")).longValue())) //$NON-NLS-1$ //$NON-NLS-2$
			{
				result = o;
			}
		}
		return result;
	}

	private Process process(Store store, Store.StoredObject instance)
	{
		for (Store.StoredObject o : definitions(store, (String) instance.get("Workflow"))) //$NON-NLS-1$
		{
			if (o.get("Version") != null && o.get("Version").equals(instance.get("Version")) && parsed(o) != null) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			{
				return parsed(o);
			}
		}
		throw new AdapterException("Definition of " + instance.get("Workflow") + " is gone", Response.Status.CONFLICT); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * The start form: the definitions of the kind to choose from, whether the workflow runs on the
	 * selected item (preset unless the client's dialog says otherwise) and a comment.
	 */
	private Result startForm(ServiceRequest request, boolean bpmn)
	{
		Dialog client = request.getDialog();
		Dialog dialog = new Dialog(BASE);
		List<String> names = new ArrayList<>();
		for (Store.StoredObject o : definitions(request.getStore(), null))
		{
			Process p = parsed(o);
			if (p != null && p.bpmn == bpmn && !names.contains(o.get("Name"))) //$NON-NLS-1$
			{
				names.add((String) o.get("Name")); //$NON-NLS-1$
			}
		}
		field(dialog, "Workflow", "string", value(client, "Workflow", names.isEmpty() ? null : names.get(0)), names); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		field(dialog, "ItemWorkflow", "boolean", value(client, "ItemWorkflow", Boolean.TRUE), null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		field(dialog, "Comment", "string", value(client, "Comment", null), null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return new DialogResult(dialog);
	}

	/** The signal form of a classic workflow: the transitions that leave its node. */
	private Result signalForm(ServiceRequest request)
	{
		ClientIDAttribute id = request.get(1, ClientIDAttribute.class);
		Store.StoredObject instance = id == null ? null : instance(request, id, false);
		List<String> transitions = instance == null ? new ArrayList<>() : new ArrayList<>(process(request.getStore(), instance).steps.get(instance.get("Name")).transitions.keySet()); //$NON-NLS-1$
		Dialog dialog = new Dialog(BASE);
		field(dialog, "Signal", "string", transitions.isEmpty() ? null : transitions.get(0), transitions); //$NON-NLS-1$ //$NON-NLS-2$
		field(dialog, "Comment", "string", null, null); //$NON-NLS-1$ //$NON-NLS-2$
		return new DialogResult(dialog);
	}

	private static Object value(Dialog dialog, String name, Object otherwise)
	{
		Attribute a = dialog.getAttribute(AttributeKey.getInstance(name, BASE));
		return a == null || Values.isBlank(a.getValue()) ? otherwise : a.getValue();
	}

	private static void field(Dialog dialog, String name, String type, Object value, List<String> values)
	{
		AttributeKey key = AttributeKey.getInstance(name, BASE);
		dialog.addAttribute(new Attribute(key, value, value != null));
		AttributeType attributeType = new StandinModel.Attr(name, type).toAttributeType();
		if (values != null)
		{
			attributeType.setSelectionList(true);
			attributeType.setValidValues(values.toArray(new String[0]));
		}
		dialog.addAttributeType(key, attributeType);
	}

	/**
	 * Starts the latest version of the workflow named in the dialog, on the item with the given ID
	 * or on none, and lets it leave its start node.
	 */
	private Result start(ServiceRequest request, boolean bpmn, ClientIDAttribute itemId)
	{
		Store store = request.getStore();
		Dialog dialog = request.getDialog();
		Object name = Store.plain(value(dialog, "Workflow", null)); //$NON-NLS-1$
		Store.StoredObject definition = name == null ? null : latest(store, String.valueOf(name), bpmn);
		if (definition == null)
		{
			throw new AttributeValidationException("No such workflow: " + name, null, AttributeKey.getInstance("Workflow", BASE)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		Store.StoredObject item = itemId == null ? null : store.get(itemId);
		Process process = parsed(definition);
		Map<String, Object> values = new LinkedHashMap<>();
		values.put("Workflow", process.name); //$NON-NLS-1$
		values.put("Version", definition.get("Version")); //$NON-NLS-1$ //$NON-NLS-2$
		values.put("Item", item == null ? null : item.getId()); //$NON-NLS-1$
		values.put("Initiator", request.getUser()); //$NON-NLS-1$
		values.put("CreationDate", new Date()); //$NON-NLS-1$
		values.put("Creator", request.getUser()); //$NON-NLS-1$
		values.put("Name", process.start().name); //$NON-NLS-1$
		values.put("Status", RUNNING); //$NON-NLS-1$
		values.put("History", ""); //$NON-NLS-1$
		Store.StoredObject instance = store.create(EntityType.getInstance(BASE, bpmn ? BPMN : CLASSIC), values);
		Step start = process.start();
		go(store, instance, process, start, start.transitions.isEmpty() ? null : start.transitions.keySet().iterator().next(), value(dialog, "Comment", null), request.getUser()); //$NON-NLS-1$
		return new EntityResult(store.toEntity(instance));
	}

	/**
	 * The instance an ID stands for: the instance itself, or the running one of that kind on the
	 * item (the latest started).
	 */
	private Store.StoredObject instance(ServiceRequest request, ClientIDAttribute id, boolean bpmn)
	{
		Store store = request.getStore();
		Store.StoredObject o = store.get(id);
		EntityType kind = EntityType.getInstance(BASE, bpmn ? BPMN : CLASSIC);
		if (request.getModel().isSubType(kind, o.getType()))
		{
			return o;
		}
		List<Store.StoredObject> running = store.query(kind, x -> RUNNING.equals(x.get("Status")) && Values.matchesValue(x.get("Item"), id)); //$NON-NLS-1$ //$NON-NLS-2$
		if (running.isEmpty())
		{
			throw new AdapterException("No workflow runs on " + store.getDisplay(o), Response.Status.CONFLICT); //$NON-NLS-1$
		}
		return running.get(running.size() - 1);
	}

	/**
	 * Moves the instance the request's ID stands for along a transition: the named one, else the
	 * first one of its node. The node must be of the given kind (null: any that waits).
	 */
	private Result move(ServiceRequest request, boolean bpmn, String kind, String transition)
	{
		Store store = request.getStore();
		Store.StoredObject instance = instance(request, request.getId(), bpmn);
		if (!RUNNING.equals(instance.get("Status"))) //$NON-NLS-1$
		{
			throw new AdapterException("The workflow " + instance.get("Workflow") + " has ended", Response.Status.CONFLICT); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		Process process = process(store, instance);
		Step step = process.steps.get(instance.get("Name")); //$NON-NLS-1$
		if (kind != null && !kind.equals(step.kind) && !("signal".equals(kind) && "state".equals(step.kind))) //$NON-NLS-1$ //$NON-NLS-2$
		{
			throw new AdapterException(step.name + " waits for no " + kind, Response.Status.CONFLICT); //$NON-NLS-1$
		}
		String name = transition == null || transition.isEmpty() ? (step.transitions.isEmpty() ? null : step.transitions.keySet().iterator().next()) : transition;
		if (name == null || !step.transitions.containsKey(name))
		{
			throw new AttributeValidationException("No transition " + name + " leaves " + step.name, null, AttributeKey.getInstance("Signal", BASE)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		go(store, instance, process, step, name, value(request.getDialog(), "Comment", null), request.getUser()); //$NON-NLS-1$
		return new EntityResult(store.toEntity(instance));
	}

	/** A transition of a classic workflow called as a service of its own. */
	private Result transition(ServiceRequest request)
	{
		Store.StoredObject instance = instance(request, request.getId(), false);
		move(request, false, null, request.getService());
		Store.StoredObject item = instance.get("Item") == null ? null : request.getStore().find((ClientIDAttribute) instance.get("Item")); //$NON-NLS-1$ //$NON-NLS-2$
		return new RelationResult(new Relation(request.getStore().toEntity(instance), request.getStore().toEntity(item == null ? instance : item), "Workflows")); //$NON-NLS-1$
	}

	/**
	 * Takes the transition out of the step and sets what the node reached gives: its name, the
	 * transitions, whether the workflow ended, and the rules of the services that move it on.
	 */
	private static void go(Store store, Store.StoredObject instance, Process process, Step from, String transition, Object comment, String user)
	{
		Step to = transition == null ? from : process.steps.get(from.transitions.get(transition));
		Store.StoredObject item = instance.get("Item") == null ? null : store.find((ClientIDAttribute) instance.get("Item")); //$NON-NLS-1$
		Map<String, Object> values = new LinkedHashMap<>();
		values.put("Name", to.name); //$NON-NLS-1$
		values.put("Title", process.name + ": " + to.name + (item == null ? "" : " (" + store.getDisplay(item) + ")")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		values.put("Status", "end".equals(to.kind) ? ENDED : RUNNING); //$NON-NLS-1$ //$NON-NLS-2$
		values.put("LastModified", new Date()); //$NON-NLS-1$
		values.put("History", instance.get("History") + (transition == null ? "" : from.name + " -" + transition + "-> " + to.name + " (" + user + (comment == null ? "" : ": " + comment) + ")\n")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
		boolean running = !"end".equals(to.kind); //$NON-NLS-1$
		if (process.bpmn)
		{
			values.put("CurrentStateName", to.name); //$NON-NLS-1$
			values.put("StateNames", running ? List.of(to.name) : null); //$NON-NLS-1$
			values.put("rule.IActivitiRuntimeService.complete", Boolean.toString(running && "task".equals(to.kind))); //$NON-NLS-1$ //$NON-NLS-2$
			values.put("rule.IActivitiRuntimeService.signal", Boolean.toString(running && "signal".equals(to.kind))); //$NON-NLS-1$ //$NON-NLS-2$
			values.put("rule.IActivitiRuntimeService.message", Boolean.toString(running && "message".equals(to.kind))); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else
		{
			values.put("Transitions", running ? new ArrayList<>(to.transitions.keySet()) : null); //$NON-NLS-1$
			values.put("rule.Workflow.resume", Boolean.toString(running && "state".equals(to.kind))); //$NON-NLS-1$ //$NON-NLS-2$
		}
		store.update(instance, values);
	}

	private Result terminate(ServiceRequest request, boolean bpmn)
	{
		request.getStore().delete(instance(request, request.getId(), bpmn));
		return new NullResult();
	}

	/**
	 * Moves the instance to the latest version of its definition; the node it stands at must be in
	 * that version.
	 */
	private Store.StoredObject upgrade(ServiceRequest request, ClientIDAttribute id, boolean bpmn)
	{
		Store store = request.getStore();
		Store.StoredObject instance = instance(request, id, bpmn);
		Store.StoredObject definition = latest(store, (String) instance.get("Workflow"), bpmn); //$NON-NLS-1$
		Process process = parsed(definition);
		Step step = process.steps.get(instance.get("Name")); //$NON-NLS-1$
		if (step == null)
		{
			throw new AdapterException("Version " + definition.get("Version") + " of " + process.name + " has no node " + instance.get("Name"), Response.Status.CONFLICT); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		}
		store.update(instance, Map.of("Version", definition.get("Version"))); //$NON-NLS-1$ //$NON-NLS-2$
		go(store, instance, process, step, null, null, request.getUser());
		return instance;
	}

	/**
	 * Parameter: the query dialog. The running workflows of the requested type (or below it) that
	 * match the dialog, each as a relation to the instance.
	 */
	private Result worklist(ServiceRequest request)
	{
		Store store = request.getStore();
		EntityType type = request.getModel().containsType(request.getType()) ? request.getType() : EntityType.getInstance(BASE, "Root"); //$NON-NLS-1$
		Map<String, Object> criteria = ObjectServices.criteria(request, type, request.getDialog());
		List<Relation> result = new ArrayList<>();
		for (String kind : new String[] {BPMN, CLASSIC})
		{
			EntityType instanceType = EntityType.getInstance(BASE, kind);
			if (!request.getModel().isSubType(type, instanceType) && !request.getModel().isSubType(instanceType, type))
			{
				continue;
			}
			for (Store.StoredObject o : store.query(instanceType, x -> RUNNING.equals(x.get("Status")) && Values.matches(x, criteria))) //$NON-NLS-1$
			{
				result.add(new Relation(null, store.toEntity(o), "Worklist")); //$NON-NLS-1$
			}
		}
		return new RelationListResult(result.toArray(new Relation[0]));
	}

	/**
	 * A picture of the workflow the ID stands for: its nodes in order, the one it stands at
	 * filled, the transitions as arrows.
	 */
	private Result image(ServiceRequest request) throws IOException
	{
		Store.StoredObject instance;
		try
		{
			instance = instance(request, request.getId(), true);
		}
		catch (AdapterException e)
		{
			instance = instance(request, request.getId(), false);
		}
		Process process = process(request.getStore(), instance);
		List<String> names = new ArrayList<>(process.steps.keySet());
		int width = 150;
		BufferedImage image = new BufferedImage(40 + width * names.size(), 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
		g.setStroke(new BasicStroke(1.5f));
		for (int i = 0; i < names.size(); i++)
		{
			Step step = process.steps.get(names.get(i));
			int x = 20 + i * width;
			for (String target : step.transitions.values())
			{
				int j = names.indexOf(target);
				int from = x + width / 2;
				int to = 20 + j * width + width / 2;
				int y = 70 - 6 * Math.abs(j - i);
				g.setColor(Color.GRAY);
				if (j == i + 1)
				{
					g.drawLine(from, 100, to, 100);
				}
				else
				{
					g.drawPolyline(new int[] {from, from, to, to}, new int[] {80, y, y, 80}, 4);
				}
			}
		}
		for (int i = 0; i < names.size(); i++)
		{
			Step step = process.steps.get(names.get(i));
			int x = 20 + i * width;
			boolean current = step.name.equals(instance.get("Name")); //$NON-NLS-1$
			g.setColor(current ? new Color(255, 200, 80) : new Color(230, 236, 245));
			if ("task".equals(step.kind) || "state".equals(step.kind)) //$NON-NLS-1$ //$NON-NLS-2$
			{
				g.fillRoundRect(x + 10, 80, width - 20, 40, 12, 12);
				g.setColor(Color.DARK_GRAY);
				g.drawRoundRect(x + 10, 80, width - 20, 40, 12, 12);
			}
			else
			{
				g.fillOval(x + width / 2 - 20, 80, 40, 40);
				g.setColor(Color.DARK_GRAY);
				g.drawOval(x + width / 2 - 20, 80, 40, 40);
			}
			g.drawString(step.name, x + (width - g.getFontMetrics().stringWidth(step.name)) / 2, 140);
		}
		g.drawString(process.name + " " + instance.get("Version") + ": " + instance.get("Status"), 20, 30); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out); //$NON-NLS-1$
		return new ObjectResult(out.toByteArray());
	}
}
