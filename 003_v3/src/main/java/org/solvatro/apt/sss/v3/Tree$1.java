package org.solvatro.apt.sss.v3;

/**
 * Has no members, so it carries no state or behaviour.
 */
class Tree$1 {
}
