/*
 * Unit tests of CommandTools on commands, contexts, dialogs and results built in memory, with no
 * client or server started. They check how Dialog flags set a context's clear-browser state and
 * the clone view, how relation results become a selection, which value getGlobalResult picks from
 * a MultiObjectResult, and what happens when a command has no query parameter.
 */
package com.valrotra.client.commands;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valrotra.client.commands.multiobject.MultiObjectResult;
import com.valrotra.client.commands.multiobject.SingleObjectResult;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandFactory;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.client.kernel.Future;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.Relation;
import com.valrotra.datamodel.result.RelationListResult;

import org.junit.jupiter.api.Test;

/**
 * Rules of CommandTools that the query, create-and-relate and multi-object jobs rest on.
 */
class CommandToolsTest {

    private static CommandContext context() {
        // A context of a new throwaway command wrapping an ExecuteCommand, so each test starts
        // from fresh flags.
        return CommandFactory.createCommand("Test", new ExecuteCommand()).getCommandContext();
    }

    private static Future finished() {
        // A Future already marked finished with a null result, as SingleObjectResult.setFinished
        // needs.
        Future future = new Future();
        future.commandFinished(null);
        return future;
    }

    @Test
    void dialogFlagsDecideAboutAppendingAndCloning() {
        CommandContext context = context();
        Dialog dialog = new Dialog();
        // With cloneTarget false and no appendResult flag, the browser is to be cleared and no
        // clone view is asked for.
        dialog.addAttribute(new Attribute("Dialog.cloneTarget", "CORE", "false"));
        CommandTools.checkAppendResult(context, dialog);
        assertTrue(context.isClearBrowser());
        assertFalse(CommandTools.isCloneView(dialog));

        // appendResult true keeps the browser content; cloneTarget true asks for a clone view,
        // which clearCloneView then switches off in the dialog.
        dialog.addAttribute(new Attribute("Dialog.appendResult", "CORE", "true"));
        dialog.addAttribute(new Attribute("Dialog.cloneTarget", "CORE", "true"));
        CommandTools.checkAppendResult(context, dialog);
        assertFalse(context.isClearBrowser());
        assertTrue(CommandTools.isCloneView(dialog));
        CommandTools.clearCloneView(context, dialog);
        assertFalse(CommandTools.isCloneView(dialog));
    }

    @Test
    void createdRelationsBecomeTheSelection() {
        Entity right = new Entity();
        Relation relation = new Relation(new Entity(), right);
        // The right node of the relation becomes the selected entity.
        EntitySelection selection = CommandTools.convertToSelection(new RelationListResult(new Relation[] { relation }));
        assertSame(right, selection.getSelection().getEntity());
        // A null result gives an empty selection rather than an exception.
        assertTrue(CommandTools.convertToSelection(null).isEmpty());
    }

    @Test
    void multiObjectResultGivesGlobalSingleOrAllHandles() {
        EntityHandle first = new EntityHandle(new Entity());
        EntityHandle second = new EntityHandle(new Entity());
        MultiObjectResult single = new MultiObjectResult();
        SingleObjectResult one = new SingleObjectResult(first);
        one.setFinished(finished(), "created");
        single.add(one);
        // With a single object the global result is the value that object finished with.
        assertEquals("created", CommandTools.getGlobalResult(single));

        MultiObjectResult several = new MultiObjectResult();
        SingleObjectResult a = new SingleObjectResult(first);
        a.setFinished(finished(), "a");
        SingleObjectResult b = new SingleObjectResult(second);
        b.setFinished(finished(), "b");
        several.add(a);
        several.add(b);
        // With several objects and no global value set, the result is every object's handle in the
        // order added.
        assertArrayEquals(new EntityHandle[] { first, second }, (EntityHandle[]) CommandTools.getGlobalResult(several));
        several.setGlobalResult("all");
        // A global result set on the whole takes precedence over the handles.
        assertEquals("all", CommandTools.getGlobalResult(several));
    }

    @Test
    void missingCommandParameterFails() {
        Command command = CommandFactory.createCommand("Test", new ExecuteCommand());
        // loadCommandFromParameter throws a CommandException when the context has no query
        // parameter, while getCommandSequence simply returns null.
        assertThrows(CommandException.class, () -> CommandTools.loadCommandFromParameter(command.getCommandContext(), "query"));
        assertNull(CommandTools.getCommandSequence(command, command.getCommandContext()));
    }
}
