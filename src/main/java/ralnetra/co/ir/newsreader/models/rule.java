/*
 * Four role levels, declared in order from Public to SuperAdmin.
 */
package ralnetra.co.ir.newsreader.models;

public enum rule
{
    Public,
    Reporter,
    Editor,
    SuperAdmin
}
