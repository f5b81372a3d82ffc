package app.submodule

/**
 * A part of the podcast feature handed to PctSdk through PctConfig.subModules.
 */
interface SubModule
