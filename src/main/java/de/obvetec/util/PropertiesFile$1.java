package de.obvetec.util;

/**
 * This class has no members and no behavior.
 */
class PropertiesFile$1
{
}
