/*
 * Static fields holding ids of five statement array resources: levels one and two for plant, and
 * levels one to three for tree.
 */
package app.resources2;

public final class ArrayResIds {
    public static int plant_level_1_statements = R.array.plant_level_1_statements;
    public static int plant_level_2_statements = R.array.plant_level_2_statements;
    public static int tree_level_1_statements = R.array.tree_level_1_statements;
    public static int tree_level_2_statements = R.array.tree_level_2_statements;
    public static int tree_level_3_statements = R.array.tree_level_3_statements;
}
