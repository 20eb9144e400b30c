package com.quarevia.installer.productlist;

/**
 * Product action for software rows.
 *
 */
public class SoftwareProductAction extends ProductAction
{

    /**
     * Create a software product action.
     * 
     * @param controller
     */    
    public SoftwareProductAction(ProductController controller)
    {
        // Adds nothing to ProductAction. It only gives software rows their own action type.
        super(controller);
    }

}
