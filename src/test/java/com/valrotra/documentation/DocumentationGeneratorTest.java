/*
 * Builds a one-method service and a two-type meta model by hand and hands both to the service and
 * model documentation generators through an anonymous plugin. The YAML each generator emits is
 * parsed back into an OpenAPI object, whose paths, descriptions, schemas and server URL are then
 * checked. Parameter schemas come from DefaultParameterSchemas, with the test's own schema method
 * as the callback for nested types.
 */
package com.valrotra.documentation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valrotra.datamodel.model.DefaultAttributeElement;
import com.valrotra.datamodel.model.DefaultMetaModel;
import com.valrotra.datamodel.model.DefaultTypeElement;
import com.valrotra.datamodel.model.MetaModel;
import com.valrotra.datamodel.result.Result;
import com.valrotra.datamodel.result.StringResult;
import com.valrotra.documentation.util.DefaultParameterSchemas;

import io.swagger.v3.core.util.Yaml;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.media.Schema;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A server module hands its services and meta model to the generators and gets OpenAPI YAML back.
 */
class DocumentationGeneratorTest {

	public static class Greeter {
		/**
		 * The newline in this description is expected to come out as "<br/>" in the operation
		 * description.
		 */
		@ServiceDescription("Greets\nby name")
		public StringResult greet(String name, List<Integer> times) {
			// Only the signature and the annotation are read; the method is never invoked.
			return null;
		}
	}

	private static Schema schema(Type type) {
		// Passing this method as its own callback lets nested types, such as the Integer in
		// List<Integer>, be built by the same routine.
		return DefaultParameterSchemas.buildSchemaForType(type, DocumentationGeneratorTest::schema);
	}

	@Test
	void servicesAndTypesEndUpInTheYaml() throws Exception {
		// Reflection looks the method up by erased parameter types, so List.class stands for
		// List<Integer>.
		Method greet = Greeter.class.getMethod("greet", String.class, List.class);
		ServiceEntry entry = new ServiceEntry() {
			public String getName() { return "greet"; }
			public String getType() { return "Greeter"; }
			public Class<?> getServiceClass() { return Greeter.class; }
			public Method getServiceMethod() { return greet; }
			public Class<? extends Result> getResultClass() { return StringResult.class; }
		};
		DefaultTypeElement root = new DefaultTypeElement("Root");
		DefaultTypeElement issue = new DefaultTypeElement("Issue");
		root.addAttribute(new DefaultAttributeElement("ID", "ID", "string"));
		issue.addAttribute(new DefaultAttributeElement("Done", "Done", "boolean"));
		root.addSubElement(issue);
		FullDocumentationPlugin<ServiceEntry> plugin = new FullDocumentationPlugin<>() {
			public String getTitle() { return "Demo"; }
			public Collection<ServiceEntry> getServices() { return List.of(entry); }
			// getParameterizedType keeps the generic argument, so "times" yields an array schema
			// and not a raw type.
			public Schema<?> buildParameterSchema(Parameter parameter, ServiceEntry service) { return schema(parameter.getParameterizedType()); }
			public Collection<String> getModules() { return List.of(); }
			public MetaModel getMetaModel() { return new DefaultMetaModel(root); }
		};

		OpenAPI services = Yaml.mapper().readValue(new ServiceDocumentationGenerator<>(plugin, null).generateOpenApi("http://localhost:8080"), OpenAPI.class);
		// The generated path is "/" plus the service name plus "/" plus the type, here
		// /greet/Greeter, answered by POST.
		Operation operation = services.getPaths().get("/greet/Greeter").getPost();
		assertEquals("Greets<br/>by name", operation.getDescription());
		Schema<?> parameter = (Schema<?>) operation.getRequestBody().getContent().get("application/json").getSchema().getProperties().get("parameter");
		// The parameter properties follow the method's parameter order: name gives "string" and
		// times gives "array".
		assertEquals(List.of("string", "array"), parameter.getProperties().values().stream().map(Schema::getType).toList());
		assertEquals("#/components/schemas/StringResult", operation.getResponses().get("200").getContent().get("application/json").getSchema().get$ref());
		// The server URL is the base URL passed in with "/v2/services" appended.
		assertEquals("http://localhost:8080/v2/services", services.getServers().get(0).getUrl());

		OpenAPI model = Yaml.mapper().readValue(new ModelDocumentationGenerator(plugin).generateOpenApi(null, true, "http://localhost:8080"), OpenAPI.class);
		// The test expects exactly these two schemas, in this order.
		assertEquals(List.of("Issue", "Root"), List.copyOf(model.getComponents().getSchemas().keySet()));
		Schema<?> issueSchema = model.getComponents().getSchemas().get("Issue");
		assertEquals("subtype of Root", issueSchema.getDescription());
		assertEquals("boolean", issueSchema.getProperties().get("Done").getType());
		// ID is declared only on Root, yet the test expects Issue's schema to carry it beside its
		// own Done, because Issue is a sub element of Root.
		assertEquals("string", issueSchema.getProperties().get("ID").getType());
	}
}
