/*
 * Small stand-in for the agent library fr.lilianchamontin.mcpswing, written for this project
 * because that library is not available from any registry. A table model implementing this
 * interface tells the agent server which stable key identifies each row and which ids name its
 * columns, so an outside client can refer to rows and cells without relying on display text.
 */
package fr.lilianchamontin.mcpswing.runtime.table;

import java.util.List;

/**
 * Row keys and column ids of a table model, as listed by the agent server.
 */
public interface InspectableSwingTableModel {

    /**
     * Name of the business key, for example "strategyId".
     */
    String businessKeyName();

    /**
     * Business key of the given model row.
     */
    String businessKeyAt(int row);

    /**
     * Stable ids of the model columns, in model column order.
     */
    List<String> columnIdentifiers();
}
