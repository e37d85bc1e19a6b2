package de.obvetec.util.imaging;

/** org.imgscalr.Scalr under the name the factory uses */
class Scalr extends org.imgscalr.Scalr {
}
