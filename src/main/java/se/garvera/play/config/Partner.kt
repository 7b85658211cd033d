/*
 * Lists partners, each paired with a lowercase code string exposed as a Java field.
 */
package se.garvera.play.config

enum class Partner(@JvmField val code: String) {

    GSO("gso"),
    KSO("kso"),
    BPL("bpl"),
    KHPLAY("khplay"),
    HKO("hko"),
    LAHTI("lahti")

}
